/*
 * Checks the chi-square operator's helpers against tables worked out by hand. It covers the
 * independence test's statistic, degrees of freedom, p-value and crosstab matrix, and Fisher's
 * exact test on a two-by-two table. It also covers the tables Fisher's test refuses, which it
 * reports through a listener, and how the output schema and dataset type follow the useFisher
 * parameter. Each test builds its data with table on one shared local Spark session, so the tests
 * spell out counts rather than rows.
 */
package com.vellavio.plugins.chisquare

import com.vellavio.plugin.core.io.defaults.{HdfsAvroDatasetDefault, HdfsDelimitedTabularDatasetDefault, HdfsParquetDatasetDefault}
import com.vellavio.plugin.core.io.{HdfsAvroDataset, HdfsParquetDataset, TSVAttributes, TabularSchema}
import com.vellavio.plugin.core.{OperatorInfo, OperatorListener, OperatorParameters}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

class ChiSquareCalculatorTest {

  private val spark = SparkSession.builder.master("local[2]").getOrCreate()
  import spark.implicits._

  /** One row for each count of (iv, dv). */
  private def table(counts: ((String, Int), Int)*): DataFrame =
    // Expands each count into that many identical rows, so ("x", 1) -> 10 gives ten rows with iv x
    // and dv 1; a count of 0 adds no row at all.
    counts.flatMap { case (pair, n) => Seq.fill(n)(pair) }.toDF("iv", "dv")

  @Test
  def chiSquareOfIndependenceWithTheCrosstabAsMatrix(): Unit = {
    // Row totals 30 and 45 and column totals 40 and 35 out of 75 give the expected counts, e.g.
    // 30·40/75 = 16 for (x, 1), and every cell lies 6 away from its expectation.
    val data = table(("x", 1) -> 10, ("x", 2) -> 20, ("y", 1) -> 30, ("y", 2) -> 15)
    val (entry, matrix) = new ChiSquareCalculator(0.05).findChiSquareForOneCol("iv", "dv", data)

    // Expected counts 16, 14, 24, 21 give 36/16 + 36/14 + 36/24 + 36/21, with one degree of freedom.
    val statistic = 36.0 / 16 + 36.0 / 14 + 36.0 / 24 + 36.0 / 21
    // The statistic, about 8.04, has a p-value of 0.0046, below the level of 0.05 given to the
    // calculator, so the entry must reject independence; df is (2 − 1)·(2 − 1).
    assertEquals(("iv", 1, "Yes"), (entry.ivColName, entry.df, entry.rejectH0))
    assertEquals(statistic, entry.statistic, 1e-9)
    assertEquals(0.0045864, entry.pValue, 1e-7)

    val crosstab = data.stat.crosstab("iv", "dv").collect()
    // Column 0 of a crosstab row holds the iv value, so j from 1 to 2 reads the two dv counts (as
    // Long) and compares them with matrix column j − 1, in the crosstab's row order and with zero
    // tolerance.
    for (i <- crosstab.indices; j <- 1 to 2) assertEquals(crosstab(i).getLong(j).toDouble, matrix(i, j - 1), 0)
  }

  @Test
  def fishersExactTestOfATwoByTwoTable(): Unit = {
    val errors = ArrayBuffer[String]()
    val listener = new OperatorListener {
      def notifyMessage(message: String): Unit = ()
      def notifyError(error: String): Unit = errors += error
    }
    // One calculator and one listener serve all three tables, so the error count grows across
    // them: none, then 1, then 2.
    val calculator = new FishersExactTestCalculator(0.05, Some(listener))

    val (entry, contingency) = calculator.findFishersForOneCol("iv", "dv",
      table(("x", 1) -> 1, ("x", 2) -> 2, ("y", 1) -> 3))
    // (1,2;3,0) and (3,0;1,2) are each 0.2 likely with these totals, and (2,1;2,1) is 0.6 likely.
    assertEquals(FishersTestEntry("iv", 0.4, "No"), entry)
    assertEquals(Set(Seq(1, 2), Seq(3, 0)), contingency.map(_.toSeq).toSet)
    assertTrue(errors.isEmpty)

    // A table of (6, 0; 0, 1) with 7 rows in all: the test expects NaN and one more error in place
    // of a p-value.
    val (overFive, _) = calculator.findFishersForOneCol("iv", "dv", table(("x", 1) -> 6, ("y", 2) -> 1))
    assertTrue(overFive.pValue.isNaN)
    assertEquals(1, errors.size)

    val (threeRows, _) = calculator.findFishersForOneCol("iv", "dv", table(("x", 1) -> 1, ("y", 2) -> 1, ("z", 1) -> 1))
    assertTrue(threeRows.pValue.isNaN)
    assertEquals(2, errors.size)
  }

  @Test
  def schemaFollowsTheChosenTest(): Unit = {
    def params(useFisher: String) = new OperatorParameters(OperatorInfo("id", "chi"),
      Map(ChiSquareParameterKeys.UseFisherID -> useFisher))
    assertEquals(TabularSchema(ChiSquareSchemaUtils.ALPINE_COLUMN_HEADER_FISH),
      ChiSquareSchemaUtils.getSchemaFromParams(params("Yes")))
    assertEquals(ChiSquareSchemaUtils.DISPLAY_HEADER_FISH, ChiSquareSchemaUtils.getDisplaySchema(params("Yes")))
    assertEquals(TabularSchema(ChiSquareSchemaUtils.ALPINE_COLUMN_HEADER_CHI),
      ChiSquareSchemaUtils.getSchemaFromParams(params("No")))
    assertEquals(ChiSquareSchemaUtils.DISPLAY_HEADER_CHI, ChiSquareSchemaUtils.getDisplaySchema(params("No")))

    val schema = TabularSchema(ChiSquareSchemaUtils.DISPLAY_HEADER_CHI)
    val tsv = TSVAttributes('\t', containsHeader = false)
    // A delimited input keeps its delimiter and header setting and takes only the new path and
    // schema; Avro and Parquet inputs are only checked to keep their format.
    assertEquals(HdfsDelimitedTabularDatasetDefault("new", schema, tsv, Map()), ChiSquareSchemaUtils
      .updateTabularDataset("new", schema, HdfsDelimitedTabularDatasetDefault("old", TabularSchema(Nil), tsv, Map())))
    assertTrue(ChiSquareSchemaUtils.updateTabularDataset("new", schema,
      HdfsAvroDatasetDefault("old", TabularSchema(Nil), Map())).isInstanceOf[HdfsAvroDataset])
    assertTrue(ChiSquareSchemaUtils.updateTabularDataset("new", schema,
      HdfsParquetDatasetDefault("old", TabularSchema(Nil), Map())).isInstanceOf[HdfsParquetDataset])
  }
}
