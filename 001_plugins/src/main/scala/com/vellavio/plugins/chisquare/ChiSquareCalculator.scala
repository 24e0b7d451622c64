package com.vellavio.plugins.chisquare

import com.vellavio.plugin.core.OperatorListener
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.io.defaults.{HdfsAvroDatasetDefault, HdfsDelimitedTabularDatasetDefault, HdfsParquetDatasetDefault}
import org.apache.spark.mllib.linalg.{Matrices, Matrix}
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.mllib.stat.test.ChiSqTestResult
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ArrayBuffer

/**
 * Field order and types match ALPINE_COLUMN_HEADER_CHI and DISPLAY_HEADER_CHI.
 */
case class ChiSquareTestEntry(ivColName: String,
                              df: Int,
                              statistic: Double,
                              pValue: Double,
                              rejectH0: String)

case class FishersTestEntry(ivColName: String,
                            pValue: Double,
                            rejectH0: String)

object ChiSquareSchemaUtils{
  val DISPLAY_HEADER_CHI = Seq[ColumnDef](ColumnDef("Independent Variable", ColumnType.String),
    ColumnDef("Degrees of Freedom", ColumnType.Int),
    ColumnDef("Chi Square Statistic", ColumnType.Double),
    ColumnDef("P-Value", ColumnType.Double),
    ColumnDef("Reject Null Hypothesis", ColumnType.String))

  val DISPLAY_HEADER_FISH = Seq[ColumnDef](ColumnDef("Independent Variable", ColumnType.String),
    ColumnDef("P-Value", ColumnType.Double),
    ColumnDef("Reject Null Hypothesis", ColumnType.String))

  /**
   * Same columns and types as DISPLAY_HEADER_CHI, with no spaces in the names.
   */
  val ALPINE_COLUMN_HEADER_CHI = Seq[ColumnDef](ColumnDef("IndependentVariable", ColumnType.String),
    ColumnDef("DegreesFreedom", ColumnType.Int),
    ColumnDef("ChiSquareStatistic", ColumnType.Double),
    ColumnDef("PValue", ColumnType.Double),
    ColumnDef("RejectNullHypothesis", ColumnType.String))

  val ALPINE_COLUMN_HEADER_FISH = Seq[ColumnDef](ColumnDef("IndependentVariable", ColumnType.String),
    ColumnDef("PValue", ColumnType.Double),
    ColumnDef("RejectNullHypothesis", ColumnType.String))

  def getSchemaFromParams(params: OperatorParameters): TabularSchema = {
    if (ChiSquareParameterKeys.useFisher(params)) {
      TabularSchema(ALPINE_COLUMN_HEADER_FISH)
    } else {
      TabularSchema(ALPINE_COLUMN_HEADER_CHI)
    }
  }

  def getDisplaySchema(params: OperatorParameters): Seq[ColumnDef] = {
    if (ChiSquareParameterKeys.useFisher(params)) {
      DISPLAY_HEADER_FISH
    } else {
      DISPLAY_HEADER_CHI
    }
  }

  def updateTabularDataset(path: String, newSchema: TabularSchema, output: HdfsTabularDataset): HdfsTabularDataset = {
    output match {
      // Delimited output keeps the source tsvAttributes. Any other dataset type throws a
      // MatchError.
      case hdd: HdfsDelimitedTabularDataset =>
        new HdfsDelimitedTabularDatasetDefault(path, newSchema, hdd.tsvAttributes, output.addendum)
      case hdd: HdfsAvroDataset =>
        new HdfsAvroDatasetDefault(path, newSchema,  output.addendum)
      case hdd: HdfsParquetDataset =>
        new HdfsParquetDatasetDefault(path, newSchema, output.addendum)
    }
  }
}

/**
 * Perform chi square test of independence using MLLIB libraries
 * @param significanceLevel significance level selected in the parameter screen
 */
class ChiSquareCalculator(val significanceLevel: Double) {

  /**
   * Create output case class for row
   * @param testResult MLLIB chi square test result
   * @param ivColumnName the name of the independent variable column
   */
  def createTestResultEntry(testResult: ChiSqTestResult, ivColumnName: String): ChiSquareTestEntry = {
    // A p-value exactly equal to the significance level rejects the null hypothesis.
    val reject = if (testResult.pValue > significanceLevel) {
      "No"
    } else {
      "Yes"
    }
        ChiSquareTestEntry(ivColName = ivColumnName,
          df = testResult.degreesOfFreedom,
          statistic = testResult.statistic,
          pValue = testResult.pValue,
          rejectH0 = reject)
  }

  /**
   * Find chi square for one column pair
   * @param iv independent variable col
   * @param dv dependent variable col
   * @param dataFrame dataframe that contains independent and dependent variables
   * @return chi square test entry for output row and matrix
   */
  def findChiSquareForOneCol(iv: String,
                     dv: String,
                     dataFrame: DataFrame): (ChiSquareTestEntry, Matrix) = {
    //get counts into a matrix then flatten to send to mllib
    val countsDF = dataFrame.stat.crosstab(iv,dv)
    // collect pulls the whole crosstab onto the driver.
    val counts = countsDF.collect()
    val matrixValues = ArrayBuffer[Double]()
    // head throws on an empty crosstab.
    val numberCols = countsDF.head.length
    // Column 0 of a crosstab holds the iv values as labels, so counting starts at column 1.
    var i = 1
    while (i < numberCols){
      counts.foreach {
        row =>
          // Appending column by column gives the column-major array of the crosstab in its own
          // order. Rows (x,1,2),(y,3,4) give [1,3,2,4], which is the matrix [[1,2],[3,4]].
          matrixValues += row.getLong(i).toDouble
      }
      i += 1
    }

    val contingencyMatrix = Matrices.dense(counts.length, numberCols - 1, matrixValues.toArray)
    //pass matrix to mllib to run chi square test of independence
    val testResult = Statistics.chiSqTest(contingencyMatrix)
    (createTestResultEntry(testResult, iv), contingencyMatrix)
  }
}

/**
 * Perform Fisher's exact test
 * @param significanceLevel significance level a p-value is compared against
 */
class FishersExactTestCalculator(significanceLevel: Double,
                                 listener: Option[OperatorListener] = None){

  def createFishersTestResult(iv: String, f: Double): FishersTestEntry = {

    val reject = if (f > significanceLevel) {
      "No"
    } else {
      "Yes"
    }
    FishersTestEntry(iv, f, reject)
  }

  def findFishersForOneCol(iv: String, dv: String, dataFrame: DataFrame): (FishersTestEntry, Array[Array[Int]]) = {
    val countsDF = dataFrame.stat.crosstab(iv,dv)
    val counts = countsDF.collect()
    // tail drops the label column, and the Long counts pass through toString to become Int.
    val contingencyTable = counts.map(r => r.toSeq.tail.map(_.toString.toInt).toArray)
    // The exact test is for 2x2 tables, so any other shape gives NaN. Cells equal to five still run the
    // exact test; only larger counts give NaN.
    val f = if (contingencyTable.length != 2 || contingencyTable.exists(_.length != 2)) {
      if (listener.isDefined){
        listener.get.notifyError("Fisher's exact test needs exactly two categories in each variable. " +
          "Returning NAN result. Try re-running the operator and selecting the Chi Square operator.")
      }
      Double.NaN
    } else if (contingencyTable.exists(row => row.exists(_ > 5))){
      if (listener.isDefined){
        listener.get.notifyError("Fisher's exact test cannot be completed if cell values are greater than five. " +
          "Returning NAN result. Try re-running the operator and selecting the Chi Square operator.")
      }
      Double.NaN
    } else{
      try {
        //Fisher's exact test
        fishersExactTest(contingencyTable)
      } catch{
        case e: StackOverflowError =>
          if (listener.isDefined){
            listener.get.notifyError("Fisher's exact test caused stack overflow error. consider re-running with Chi Square Test")
          }
          Double.NaN
      }
    }
    val testResult = createFishersTestResult(iv, f)
    (testResult, contingencyTable)
  }

  /**
   * Fisher's exact test for 2x2 contingency table
   * @param contingencyTable contingency table containing counts
   */
  def fishersExactTest(contingencyTable: Array[Array[Int]]): Double = {

    // Only 2x2 tables reach this method; the caller gives NaN for any other shape.
    val a = contingencyTable(0)(0)
    val b = contingencyTable(0)(1)
    val c = contingencyTable(1)(0)
    val d = contingencyTable(1)(1)
    /*
    we do this sort of silly logic with factorials because the factoral(less) and factoral(more)
    gives us something far to large to be held in a Double, however we know it should cancel
    out as the result is just a probability. Here we we aim to reduce our number to something
    under that limit.
     */
    def tableProbability(a: Int, b: Int, c: Int, d: Int): BigDecimal = {
      val n = a + b + c + d
      val term1 = BigDecimal(divideFactorials(a+b, a))
      val term2 = BigDecimal(divideFactorials(c+d, b))
      val term3 = BigDecimal(divideFactorials(a + c, c))
      val term4 = BigDecimal(divideFactorials(1, d))
      val term5 = BigDecimal(divideFactorials(b + d, n))
      // The product equals (a+b)!(c+d)!(a+c)!(b+d)!/(a!b!c!d!n!). For a=1, b=2, c=3, d=0 it is
      // 6*3*4*1*(1/360) = 0.2.
      term1 * term2 * term3 * term4 * term5
    }
    // The two-sided p-value sums the probabilities of all tables with the same row and column totals
    // that are no more likely than the observed one. For a=1, b=2, c=3, d=0 these are (1,2;3,0) and
    // (3,0;1,2), 0.2 each, so it is 0.4; (2,1;2,1), at 0.6, is left out.
    val observed = tableProbability(a, b, c, d)
    val pValue = (math.max(0, a - d) to math.min(a + b, a + c))
      .map(x => tableProbability(x, a + b - x, a + c - x, d - a + x)).filter(_ <= observed * 1.0000001).sum
    // Probabilities below 5e-13 round to 0.
    pValue.setScale(12, BigDecimal.RoundingMode.HALF_EVEN).toDouble
  }

  /**
   * Returns top!/bottom! as the product of bottom+1..top, or its reciprocal when top < bottom.
   * Recursion goes at most one level deep.
   */
  def divideFactorials(top: Int, bottom: Int): Double = {
    if (top == bottom) {
      1.0
    } else if (top > bottom) {
      var r = 1.0
      var i = top
      while (i > bottom) {
        r *= i
        i -= 1
      }
      r
    } else {
      1 / divideFactorials(bottom, top)
    }
  }

}
