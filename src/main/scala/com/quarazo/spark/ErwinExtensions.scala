package com.quarazo.spark

import org.apache.spark.sql.SparkSessionExtensions

/*Loaded by Spark from spark.sql.extensions: adds AliasResolutionRule to the analyzer of each session*/
class ErwinExtensions extends (SparkSessionExtensions => Unit) {
  override def apply(extensions: SparkSessionExtensions): Unit =
    extensions.injectResolutionRule(session => new AliasResolutionRule(session))
}
