package com.quarazo.spark

import java.nio.file.Files

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

object SparkDemo {
  def main(args: Array[String]): Unit = {

    println("Hello")
    // spark.sql.extensions is read when the session is built, so it must be in the conf passed to
    // getOrCreate.
    val conf = new SparkConf()
      .setAppName("Your Application Name")
      .setMaster("local")
      .set("spark.sql.extensions", "com.quarazo.spark.ErwinExtensions")
      // A fresh warehouse each run: the in-memory catalog forgets emp, but its folder would stay.
      .set("spark.sql.warehouse.dir", Files.createTempDirectory("spark-warehouse").toString)
      
    val spark = SparkSession.builder().config(conf).getOrCreate()
    //---------------- Testing Alias Resolution Rule--------------//

    spark.sql("create table emp(name string,eid integer) using csv")
    spark.sql("insert into emp values('a',1)")
    spark.sql("insert into emp values('b',2)")
    spark.sql("select * from emp")
    spark.sql("select eid as x,x+1  as b, b as c from emp").show()

  }

}
