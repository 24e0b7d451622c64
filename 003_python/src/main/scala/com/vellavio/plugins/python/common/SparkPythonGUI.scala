/*
 * Base GUI node for Python operators. The two helper methods add the input-column checkboxes and
 * the script pickers under PythonUtils ids. The output view pairs the result dataset with the
 * script text the job stored in the dataset's addendum.
 */
package com.vellavio.plugins.python.common

import com.vellavio.plugin.core.dialog.ColumnFilter._
import com.vellavio.plugin.core.dialog.{ChorusFileDropdown, OperatorDialog, TabularDatasetColumnCheckboxes}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, TextVisualModel, VisualModel, VisualModelFactory}
import com.vellavio.plugin.core.OperatorParameters

/**
  * Base class for a Python GUI.
  * @tparam J The Spark job type.
  */
abstract class SparkPythonGUI[J <: SparkDataFrameJob]
  extends SparkDataFrameGUINode[J] {

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    val compositeModel = new CompositeVisualModel
    val tabularData = visualFactory.createTabularDatasetVisualization(output)
    compositeModel.addVisualModel("Dataset", tabularData)

    // The text shown is the addendum message built by the job: where the script came from and the
    // whole script.
    compositeModel.addVisualModel("Python Script",
      new TextVisualModel(output.addendum(PythonUtils.pythonScriptModelKey).toString))
    compositeModel
  }

  def addInputColsParam(operatorDialog: OperatorDialog): TabularDatasetColumnCheckboxes = {
    // The All filter lets columns of any type be ticked. The job sends them to the script in
    // schema order, not in ticked order.
    operatorDialog.addTabularDatasetColumnCheckboxes(
      PythonUtils.inputColId, "Input Columns", All, "main")
  }

  /**
   * Both pickers are added. The job runs the Chorus file when one is chosen and otherwise the HDFS
   * path. Only the Chorus dropdown is returned.
   */
  def addPythonScriptSelectorParam(operatorDialog: OperatorDialog): ChorusFileDropdown = {
    operatorDialog.addHdfsFileSelector(
      PythonUtils.hdfsScriptId,
      "Python Script from HDFS",
      parentParameterId = "",
      showFolders = false)

    operatorDialog.addChorusFileDropdownBox(
      PythonUtils.chorusScriptId,
      "Python Script from Chorus",
      fileExtensionFilters = Set(".py"),
      showFolders = false)
  }
}
