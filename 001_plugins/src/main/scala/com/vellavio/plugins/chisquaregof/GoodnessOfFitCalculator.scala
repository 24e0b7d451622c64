package com.vellavio.plugins.chisquaregof

import com.vellavio.plugin.core.spark.utils.MLlibUtils
import org.apache.spark.mllib.linalg.DenseVector
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.mllib.stat.test.ChiSqTestResult
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel
import scala.collection.mutable.ListBuffer

object GoodnessOfFitCalculator {

  def calculateChiSquareFromDF(observedDF : DataFrame, expectedDF : DataFrame,
                               storageLevel: StorageLevel, numPartitions : Int):
  (ChiSqTestResult, RDD[(String, Double, Double)], ListBuffer[String]) = {

    // group the expected and test data by category and use map reduce to
    // get the counts for each category

    val reducedObserved = dfGroupData(observedDF, numPartitions)
    val reducedExpected = dfGroupData(expectedDF, numPartitions)

    calculateChiSquare(reducedObserved, reducedExpected, storageLevel, numPartitions)
  }

  /**
   * Column 0 is the event name, compared as a string, and column 1 is its count as a Double. Rows
   * with the same event name are summed into one entry.
   */
  private def dfGroupData(dataFrame : DataFrame, numPartitions : Int) : RDD[(String, Double)]= {
    dataFrame.rdd.map(row => {
      (row.get(0).toString, MLlibUtils.anyToDouble(row.get(1)))
    }).reduceByKey(_ + _, numPartitions)
  }

  def calculateChiSquare(reducedObserved: RDD[(String, Double)], reducedExpected: RDD[(String, Double)],
                          storageLevel: StorageLevel, numPartitions : Int = 1):
  (ChiSqTestResult, RDD[(String, Double, Double)], ListBuffer[String]) = {

    // This is an inner join, so only events present in both inputs take part. Each value is
    // (expected, observed) because expected is the left side.
    val joined = reducedExpected.join(reducedObserved)
    joined.persist(storageLevel)
    // Slot 0 sums expected counts and slot 1 sums observed counts, over the joined keys only.
    val totals = joined.treeAggregate(Array(0.0, 0.0))({
    case (x, y) => x(0) += y._2._1; x(1) += y._2._2; x
    },
    {case (x1, x2) => x1(0) += x2(0); x1(1) += x2(1); x1})
    val expectedTotal = totals(0)
    val observedTotal = totals(1)
    // Each count becomes a proportion of its total. For example, expected counts 30 and 70 give
    // 0.3 and 0.7, and observed counts 20 and 30 give 0.4 and 0.6.
    val scaledJoin = joined.map{
      case(key, (x1, x2))=>
        (key, x1/ expectedTotal, x2 /observedTotal )}
    // The test itself runs on the raw counts, so the proportions above only feed the event
    // frequencies that are returned.
    // todo --this can be big, cache or write to disk?
    val localjoin = joined.collect()

    // Keys from each input that did not survive the join. The warnings list at most 10 of them.
    val keysMissingInObserved = reducedObserved.keys.subtract(joined.keys)
    val keysMissingInExpected = reducedExpected.keys.subtract(joined.keys)

    val warnings = ListBuffer[String]()
    if (!keysMissingInObserved.isEmpty()) {
      warnings.append("The observed dataset contains event names that are not present in the expected dataset.\n " +
        "These keys will be dropped from the chi square analysis: \n",
        keysMissingInObserved.take(10).mkString(", ") + "\n")
    }
    if (!keysMissingInExpected.isEmpty) {
      warnings.append(s"The expected dataset contains event names that are not present in the observed dataset.\n" +
        " These keys will be dropped from the analysis: \n" +
          s"${keysMissingInExpected.take(10).mkString(", ")}")
    }

    val observedVector = Array.ofDim[Double](localjoin.length)
    val expectedVector = Array.ofDim[Double](localjoin.length)

    var i = 0
    // A shared index keeps each event's expected and observed values at the same position in both
    // vectors.
    localjoin.foreach{ case(str,(e,o)) =>
      //todo-- what if this is too big?  Does this work if the number of categories is large?
      expectedVector(i) = e
      observedVector(i) = o
      i += 1
    }

    // The test scales the expected counts to the observed total, so for observed 20 and 30 and
    // expected 30 and 70 it compares 20 and 30 with 15 and 35.
    val oV =  new DenseVector(observedVector)
    val eV =  new DenseVector(expectedVector)
    (Statistics.chiSqTest(oV, eV), scaledJoin, warnings)
  }
}
