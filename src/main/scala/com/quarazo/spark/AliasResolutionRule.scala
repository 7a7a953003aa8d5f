package com.quarazo.spark

/*Our resolution rule moves through the logical plan and its expressions until it finds either an unresolved attribute or an alias*/

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.{Alias, Expression}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule

class AliasResolutionRule(session: SparkSession) extends Rule[LogicalPlan] {

  /**
   * @description Applies a rule to the given operator tree
   * @return Transformed plan
   *
   */
  override def apply(plan: LogicalPlan): LogicalPlan = plan resolveOperatorsDown { case plan =>

    /*
    -Resolve alias is going to try to resolve the attribute from UnresolvedAttribute type that belongs to the expression.
    -It looks for a resolved Alias of the plan with the same name.
     */
    def resolveAlias(expr: Expression, plan: LogicalPlan) = {

      expr match {
        case attribute: UnresolvedAttribute =>
          // Only already-resolved aliases count: in "x+1 as b, b as c", b matches only once x+1 is
          // resolved.
          val alias = plan.expressions.filter(a => a.resolved && (a match {
            case al: Alias => al.name == attribute.name
            case _ => false
          }))
          // Zero matches or several same-named aliases leave the attribute unresolved for other
          // rules to handle.
          if (alias.size != 1) expr else alias.head //Only a single matching alias replaces the attribute
        case _ => expr
      }
    }

    /**
     * iterate through child expressions
     */
    def resolveExpr(expression: Expression, topLevelPlan: LogicalPlan, plan: LogicalPlan): Expression = {

      /**
       * If the expression is an unresolved attribute, try to resolve it as an alias.
       * When the children of an expression are not all resolved, call its children recursively
       */
      expression match {
        case attribute: UnresolvedAttribute => resolveAlias(attribute, plan)
        // Subtrees whose children are all resolved are skipped; otherwise every child is rewritten
        // and the node rebuilt.
        case exp if exp.children.nonEmpty && !exp.childrenResolved => exp.mapChildren(resolveExpr(_, topLevelPlan, plan))
        case _ => expression
      }
    }

    //Try to resolve the alias of the children of each expression of the projection.
    plan.expressions.foreach(expr => expr.children
      .foreach(exp => resolveExpr(exp, plan, plan)))

    val newPlan = plan mapExpressions { exp => //iterate through each Expression Tree Node
      resolveExpr(exp, plan, plan)
    }

    // Only direct Filter children are rewritten, and their attributes are matched against the
    // aliases of this parent node, not the Filter's own.
    newPlan mapChildren {
      /**
       * For all of the child nodes in the logical plan, if the node is a filter,
       * then for all of the expressions in that node try to resolve its alias.
       */
      case filter: Filter =>
        filter mapExpressions { exp =>
          resolveExpr(exp, newPlan, plan)
        }
      case plan => plan
    }

  }
}
