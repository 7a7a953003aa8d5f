/*
 * Runs SQL on a local session with the extension loaded and checks that select items and the where
 * clause can use earlier select aliases, that unknown or doubly defined names raise an
 * AnalysisException, and that the demo prints two expected rows. Each query reads a three-row view
 * t set up by the helper.
 */
package com.quarazo.spark

import java.io.ByteArrayOutputStream
import java.nio.file.Files

import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.{BeforeClass, Test}

object AliasResolutionRuleTest {
  // Set before any session starts, so that the demo's managed table never meets an earlier run's.
  @BeforeClass def warehouse(): Unit =
    System.setProperty("spark.sql.warehouse.dir", Files.createTempDirectory("warehouse").toString)
}

class AliasResolutionRuleTest {

  private def rows(sql: String) = {
    val session = SparkSession.builder().master("local")
      .config("spark.sql.extensions", "com.quarazo.spark.ErwinExtensions").getOrCreate()
    session.createDataFrame(Seq(("a", 10), ("b", 20), ("c", 30))).toDF("name", "eid").createOrReplaceTempView("t")
    // Rows become value sequences in a set, so results are compared without regard to order or
    // duplicates.
    session.sql(sql).collect().map(_.toSeq).toSet
  }

  @Test def demoPrintsTheAliasChain(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(SparkDemo.main(Array()))
    Seq("|  1|  2|  2|", "|  2|  3|  3|").foreach(row => assertTrue(out.toString, out.toString.contains(row)))
  }

  @Test def laterItemUsesTwoEarlierAliases(): Unit = {
    // For eid 10, x is 10, y is 10 * 2 = 20 and z is 20 + 10 = 30.
    assertEquals(Set(Seq(10, 20, 30), Seq(20, 40, 60), Seq(30, 60, 90)),
      rows("select eid as x, x * 2 as y, y + x as z from t"))
    // The projection lies under a sort and a limit, not at the plan's root.
    assertEquals(Set(Seq(30, 31)), rows("select eid as x, x + 1 as b from t order by x desc limit 1"))
  }

  @Test def whereUsesAConstantSelectAlias(): Unit =
    // Here lim is 25, so only eid 30 passes, giving row c alongside 25.
    assertEquals(Set(Seq(25, "c")), rows("select 25 as lim, name from t where eid > lim"))

  @Test def unknownOrSharedNamesFail(): Unit =
    Seq("select eid as x, nope as y from t", "select name as n, eid as n, n as m from t").foreach { sql =>
      // fail throws an AssertionError, which this handler does not catch, so a query that analyses
      // without error fails the test.
      try { rows(sql); fail(sql) } catch { case _: AnalysisException => }
    }
}
