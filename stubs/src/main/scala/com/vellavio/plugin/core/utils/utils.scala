// Stand-in for the host's plug-in SDK: the standard parameters of output, storage format, null data and
// Spark, and the addendum that a job hands to its visualization.
package com.vellavio.plugin.core.utils

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.dialog.{OperatorDialog, SparkParameter}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel, VisualModelFactory}

object HdfsStorageFormatType extends Enumeration {
  val TSV, CSV, Avro, Parquet = Value
}

object HdfsParameterUtils {
  val outputDirectoryParameterID = "outputDirectory"
  val outputNameParameterID = "outputName"
  val overwriteParameterID = "overwrite"
  val storageFormatParameterID = "storageFormat"
  val nullDataParameterID = "nullDataReport"
  /** Not counted; counted only; counted with up to 1000 written; counted with all written. */
  val nullDataOptions = Seq("NoCount", "Count", "Write1000", "WriteAll")

  def addNullDataReportParameter(operatorDialog: OperatorDialog): Unit =
    operatorDialog.addDropdownBox(nullDataParameterID, "Rows Removed Due to Null Data", nullDataOptions, "Count")

  def addStandardHdfsOutputParameters(operatorDialog: OperatorDialog, defaultFileName: String = "output"): Unit = {
    operatorDialog.addHdfsDirectorySelector(outputDirectoryParameterID, "Output Directory",
      "@default_tmp_dir/@user_id/@flow_name", true)
    operatorDialog.addStringBox(outputNameParameterID, "Output Name", defaultFileName, ".+")
    operatorDialog.addRadioButtons(overwriteParameterID, "Overwrite Output", Seq("true", "false"), "true")
  }

  def addHdfsStorageFormatParameter(operatorDialog: OperatorDialog, types: HdfsStorageFormatType.Value): Unit =
    operatorDialog.addDropdownBox(storageFormatParameterID, "Storage Format",
      HdfsStorageFormatType.values.toSeq.map(_.toString), types.toString)

  def getOutputPath(params: OperatorParameters): String =
    params.getStringValue(outputDirectoryParameterID) + "/" + params.getStringValue(outputNameParameterID)

  def getOverwriteParameterValue(params: OperatorParameters): Boolean =
    params.getStringValue(overwriteParameterID).toBoolean

  def getHdfsStorageFormatType(params: OperatorParameters): HdfsStorageFormatType.Value =
    HdfsStorageFormatType.withName(params.getStringValue(storageFormatParameterID))

  def getBadDataPath(params: OperatorParameters): String = getOutputPath(params) + "_badData"

  def getAmountOfBadDataToWrite(params: OperatorParameters): Long = params.getStringValue(nullDataParameterID) match {
    case "Write1000" => 1000L
    case "WriteAll" => Long.MaxValue
    case _ => 0L
  }

  def countRowsRemovedDueToNullData(params: OperatorParameters): Boolean =
    params.getStringValue(nullDataParameterID) != "NoCount"
}

object SparkParameterUtils {
  val storageLevelParameterID = "storageLevel"

  /** An empty storage level means none was chosen. */
  def addStandardSparkOptions(operatorDialog: OperatorDialog, additionalSparkParameters: List[SparkParameter]): Unit =
    (SparkParameter(storageLevelParameterID, "Storage Level", "", false, false) :: additionalSparkParameters)
      .foreach(operatorDialog.addSparkParameter)

  def getStorageLevel(params: OperatorParameters): Option[String] =
    Option(params.getAdvancedSparkParameters(storageLevelParameterID)).filter(_.nonEmpty)
}

object AddendumWriter {
  val messageKey = "message"

  def createStandardAddendum(message: String): Map[String, AnyRef] = Map(messageKey -> message)

  def reportOutputLocation(path: String): String = "Output written to " + path

  /** The dataset's tab, the given tabs, then the addendum's message as a Summary tab. */
  def createCompositeVisualModel(visualFactory: VisualModelFactory, dataset: HdfsTabularDataset,
                                 additionalModels: (String, VisualModel)*): CompositeVisualModel = {
    val composite = new CompositeVisualModel
    composite.addVisualModel("Output", visualFactory.createTabularDatasetVisualization(dataset))
    additionalModels.foreach { case (name, model) => composite.addVisualModel(name, model) }
    dataset.addendum.get(messageKey).foreach(message => composite.addVisualModel("Summary",
      new HtmlVisualModel(message.toString)))
    composite
  }
}
