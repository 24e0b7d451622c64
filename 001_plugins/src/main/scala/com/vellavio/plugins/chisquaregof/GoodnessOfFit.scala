/*
 * Runs a Spark chi-square goodness-of-fit test between an observed and an expected dataset, each
 * picked as a parent input plus a category column and a count column. The signature supplies
 * metadata, the GUI node builds the dialog, fixes the output schema and builds the visualization,
 * and the job does the work at run time. The job drops rows with nulls from each input and passes
 * both to GoodnessOfFitCalculator. It writes the per-category vectors to a sibling path first,
 * then writes a one-row summary whose addendum records that path, so the visualization can find
 * the vectors.
 */
package com.vellavio.plugins.chisquaregof

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{OperatorDialog, SparkParameter}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark.{SparkIOTypedPluginJob, SparkRuntimeWithIOTypedJob}
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils._
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import com.vellavio.plugins.chisquare._
import org.apache.spark.SparkContext
import org.apache.spark.mllib.stat.test.ChiSqTestResult
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SQLContext}
import org.apache.spark.sql.types.StructType
import org.apache.spark.storage.StorageLevel
import scala.collection.mutable.{Map => MMap}
import scala.util.Try
/**
 * Operator that takes in two DataSets and returns test results
 */
class GoodnessOfFitSignature extends OperatorSignature[GoodnessOfFitGUINode, GoodnessOfFitRuntime]{
  override def getMetadata: OperatorMetadata = {
    new OperatorMetadata(
      "Chi Square, Goodness of Fit",
      OperatorCategories.PREDICTOR,
      Some("Test"),
      1,
      Some("Test"),
      None,
      Some("A<b> Prediction Operator </b> that computes a Chi Square test of Goodness of Fit between and observed and expected vectors stored in two data sets."),
      false
    )
  }
}

/**
 * GUI for the Goodness of Fit Operator
 */
class GoodnessOfFitGUINode
  extends OperatorGUINode[IOList[HdfsTabularDataset], HdfsTabularDataset]{

  override protected def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                params: OperatorParameters,
                                operatorSchemaManager: OperatorSchemaManager): OperatorStatus ={
    // The output schema is always the chi-square summary header, whatever inputs are connected, so
    // it needs no input schema to compute.
    val schema = TabularSchema(ChiSquareSchemaUtils.ALPINE_COLUMN_HEADER_CHI)
    operatorSchemaManager.setOutputSchema(schema)
    // The parent's handling still decides the returned status after the schema is set.
    super.onInputOrParameterChange(inputSchemas,params,operatorSchemaManager)
  }

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    import GoodnessOfFitUtil._

    // The ids in each id object are the ones cleanDF later reads (parentOp, catColId,
    // countsColId), so observed and expected selectors must keep distinct ids.
    addParentBoxAndColumnSelectors("Observed", observedParamIds, operatorDialog)
    addParentBoxAndColumnSelectors("Expected", expectedParamIds, operatorDialog)
    // Bounded to 0 to 1 with a 0.05 default; the job reads it under the same key and hands it to
    // ChiSquareCalculator.
    operatorDialog.addDoubleBox(ChiSquareParameterKeys.SignificanceLevelID,
      "Significance Threshold", 0, 1, false, false, 0.05)
    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)
    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog, HdfsStorageFormatType.TSV)
    // The job reads this partition parameter by numPartitionsParamId and falls back to the
    // observed data's partition count when it is blank or not an integer.
    SparkParameterUtils.addStandardSparkOptions(operatorDialog, List(new SparkParameter(numPartitionsParamId,
      "Number of Partitions", "", false, false)))
  }
  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    import GoodnessOfFitUtil._
    import AddendumWriter._

    // Only relabels the stored summary with the display header for viewing; the saved data is
    // untouched.
    val outputWithNewSchema = ChiSquareSchemaUtils.updateTabularDataset(output.path,
      TabularSchema(ChiSquareSchemaUtils.DISPLAY_HEADER_CHI), output)
    // the observed/expected vectors are stored at the path kept in the addendum
    val vectorOut: HdfsTabularDataset = ChiSquareSchemaUtils.updateTabularDataset(
      output.addendum(vectorPathAddendumKey).toString, GoodnessOfFitUtil.vectorSchema, output)
    // Shows the summary alongside an "Event Frequencies" tab built from the vector dataset.
    createCompositeVisualModel(
      visualFactory, outputWithNewSchema, ("Event Frequencies", visualFactory.createTabularDatasetVisualization(vectorOut)))
  }

}

class GoodnessOfFitRuntime
  extends SparkRuntimeWithIOTypedJob[GoodnessOfFitJob,IOList[HdfsTabularDataset],HdfsTabularDataset]

class GoodnessOfFitJob extends SparkIOTypedPluginJob[IOList[HdfsTabularDataset], HdfsTabularDataset] {

  /**
   * Reads parameters, cleans both inputs, runs the test, saves the vectors and then the summary,
   * and returns the dataset produced by saving the summary.
   */
  @throws[Exception]
  override def onExecution(sparkContext: SparkContext,
                  appConf: MMap[String, String],
                  input: IOList[HdfsTabularDataset],
                  operatorParameters: OperatorParameters,
                  listener: OperatorListener): HdfsTabularDataset = {

    // With no storage level chosen, "NONE" is used.
    val storageLevel = StorageLevel.fromString(SparkParameterUtils.getStorageLevel(operatorParameters).getOrElse("NONE"))
    val sig = operatorParameters.getDoubleValue(ChiSquareParameterKeys.SignificanceLevelID)

    val storageFormat = HdfsParameterUtils.getHdfsStorageFormatType(operatorParameters)
    val path = HdfsParameterUtils.getOutputPath(operatorParameters)
    val overwrite = HdfsParameterUtils.getOverwriteParameterValue(operatorParameters)

    val sparkUtils = new SparkRuntimeUtils(sparkContext)
    import GoodnessOfFitUtil._

    // Each call resolves its own parent input, so observed and expected may come from different
    // inputs; both null-data messages go into the addendum.
    val (observedDataset, observedDatasetMessage) =
      cleanDF(sparkUtils, input, operatorParameters, observedParamIds)
    val (expectedVectorDataset, expectedDatasetMessage) =
      cleanDF(sparkUtils, input, operatorParameters, expectedParamIds)

    // Try covers both a missing parameter and a non-numeric value, so "abc" falls back to the
    // observed partition count.
    val partitions = Try(operatorParameters.getAdvancedSparkParameters(numPartitionsParamId).toInt)
      .getOrElse(observedDataset.rdd.getNumPartitions)

    // data holds one (category, observed, expected) triple per category, which
    // createVectorDataFrame turns into rows.
    val (chiSquareTest, data, warnings) =
      GoodnessOfFitCalculator.calculateChiSquareFromDF(observedDataset, expectedVectorDataset, storageLevel,
        partitions)

    warnings.foreach(listener.notifyMessage)
    // For path "/out/gof" the vectors go to "/out/gof_vectorPath"; this same string is stored in
    // the addendum below.
    val vectorPath = path + "_vectorPath"
    val dataDF = createVectorDataFrame(data, observedDataset.sqlContext, sparkUtils)

    sparkUtils.saveDataFrame(vectorPath, dataDF, storageFormat, overwrite, None, Map(), TSVAttributes.defaultCSV)

    val outputSchema = sparkUtils.
      convertTabularSchemaToSparkSQLSchema(TabularSchema(ChiSquareSchemaUtils.ALPINE_COLUMN_HEADER_CHI))

    val outputDf = createChiSquareDataFrame(chiSquareTest, observedDataset.sqlContext, outputSchema, sig)

    // The report text lists the output location and each dataset's null-data message; the extra
    // key is what onOutputVisualization reads to locate the vectors.
    val addendum = AddendumWriter.createStandardAddendum(
      AddendumWriter.reportOutputLocation(path) + "<br>" +
        observedDatasetMessage + expectedDatasetMessage).
      updated(vectorPathAddendumKey, vectorPath)
    // The summary follows the user's overwrite setting, as the vector output above does.
    sparkUtils.saveDataFrame(path, outputDf, storageFormat, overwrite, None, addendum, TSVAttributes.defaultCSV)
  }

  /**
   * Builds a single-row frame; Row.fromSeq is positional, so the entry's field order must match
   * the ALPINE_COLUMN_HEADER_CHI columns.
   */
  def createChiSquareDataFrame(chiSquareTest: ChiSqTestResult,
                         sqlContext: SQLContext,
                         outputSchema: StructType, sig: Double): DataFrame = {
    val chiSquareCalc: ChiSquareCalculator = new ChiSquareCalculator(sig)
    val chiSquareTestEntry = chiSquareCalc.createTestResultEntry(chiSquareTest, "Goodness of Fit")
    val outputRows = sqlContext.sparkContext.parallelize(
      List(Row.fromSeq(chiSquareTestEntry.productIterator.toSeq))
    )
    sqlContext.createDataFrame(outputRows, outputSchema)
  }

  def createVectorDataFrame(data: RDD[(String, Double, Double)],
                            sqlContext: SQLContext,sparkUtils: SparkRuntimeUtils): DataFrame ={

    val dataSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(GoodnessOfFitUtil.vectorSchema)
    // Each triple becomes a three-field row matched to vectorSchema by position, not by name.
    val rowData = data.map(Row.fromTuple)
    sqlContext.createDataFrame(rowData, dataSchema)
  }

  def cleanDF(sparkUtils: SparkRuntimeUtils,
              inputs: IOList[HdfsTabularDataset],
              operatorParameters: OperatorParameters,
              idObject: GoodnessOfFitUtil.TabularDatasetParmIdsObject): (DataFrame, String) = {

    // The parent box stores the uuid of the chosen input, which is matched against the input
    // sources to find the dataset and its name.
    val uuid = operatorParameters.getStringValue(idObject.parentOp)
    val categoricalColumn: String = operatorParameters.getTabularDatasetSelectedColumnName(idObject.catColId)
    val numericColumn: String = operatorParameters.getTabularDatasetSelectedColumnName(idObject.countsColId)
    val dataIndex = inputs.sources.indexWhere(_.uuid == uuid)
    val df = sparkUtils.getDataFrame(inputs.elements(dataIndex))
    // Keeps only the two chosen columns, category first and count second.
    val selectedDF = df.select(categoricalColumn, numericColumn)
    val dataSetName = inputs.sources(dataIndex).name
    // The bad-data path gets a suffix from the parent parameter id's text before its first
    // underscore, so an id "obs_parent" would write rejects to the bad-data path plus "_obs",
    // apart from the other input's rejects.
    val (data, msg) = filterNullDataAndReportCustomPath(selectedDF, operatorParameters, sparkUtils,
      HdfsParameterUtils.getBadDataPath(operatorParameters)+"_" + idObject.parentOp.split("_").head)
    (data, "<b>" + dataSetName + "</b>" + msg + "<br>")
  }

  def filterNullDataAndReportCustomPath(inputDataFrame: DataFrame,
    operatorParameters: OperatorParameters,
    sparkRuntimeUtils: SparkRuntimeUtils,
    badDataPath: String): (DataFrame, String) = {

    // A row is rejected if any field is null; the same predicate drives both the split and the
    // count so they agree.
    val removeRow = (row: org.apache.spark.sql.Row) => row.anyNull
    val dataRemovedDueTo = BadDataReportingUtils.defaultDataRemovedMessage
    val operatorInfo = Some(operatorParameters.operatorInfo)
    val dataToWriteParam = HdfsParameterUtils.getAmountOfBadDataToWrite(operatorParameters)
    // Falls back to CSV when the storage format parameter cannot be read.
    val hdfsStorageFormat = Try(HdfsParameterUtils.getHdfsStorageFormatType(operatorParameters))
      .getOrElse(HdfsStorageFormatType.CSV)
    val overwrite = HdfsParameterUtils.getOverwriteParameterValue(operatorParameters)

    // split off the rows that contain null values
    val (goodDataFrame, badDataFrame) = BadDataReportingUtils.removeDataFromDataFrame(removeRow,
      inputDataFrame, dataToWriteParam)

    // Counting costs an extra pass over the input, which is why it is optional.
    val countRows = HdfsParameterUtils.countRowsRemovedDueToNullData(operatorParameters)
    val message = if(countRows) {
      val zero = Array(0, 0)
      // ar(0) counts kept rows and ar(1) rejected rows; mutating in place works because Spark
      // gives each partition its own copy of the zero value.
      val seqOp = (ar: Array[Int], row: Row) => {if(removeRow(row))(ar(1) += 1) else (ar(0) += 1); ar}
      val combOp = (v1: Array[Int], v2: Array[Int]) => {v1(0) += v2(0); v1(1) += v2(1); v1}
      // For 10 input rows with 2 containing a null, ar is [8, 2], giving inputCount 10 and
      // outputCount 8.
      val ar = inputDataFrame.rdd.treeAggregate(zero)(seqOp, combOp)
      val badDataCount = ar(1)
      val outputCount = ar(0)
      val inputCount = badDataCount + outputCount

      // Receives the counts and the rejected rows; its returned string becomes the message shown
      // in the addendum.
      BadDataReportingUtils.handleNullDataAsDataFrame(
        dataToWriteParam,
        badDataPath, inputCount,
        outputCount, badDataFrame,
        sparkRuntimeUtils, hdfsStorageFormat, overwrite, operatorInfo, dataRemovedDueTo)
    } else {
      "Some rows of data may have been removed " + dataRemovedDueTo +
        ".You have selected not to count the number of rows removed to speed up the computation of the operator."
    }

    (goodDataFrame, message)
  }

}
