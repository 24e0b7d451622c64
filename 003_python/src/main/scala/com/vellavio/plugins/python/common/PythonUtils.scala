/*
 * Holds the parameter ids shared by the dialog and the Spark job, plus helpers that read those
 * parameters. The dialog registers its controls under these ids and the job reads values back by
 * the same ids, so changing an id affects both sides.
 */
package com.vellavio.plugins.python.common

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.ColumnType
import com.vellavio.plugin.core.utils.HdfsParameterUtils

object PythonUtils {

  val hdfsScriptId = "path"
  //User inputs
  val inputColId = "inputColId"
  val outputColTypeId = "outputType"
  val outputColNameId = "outputColNameId"

  val keepOldColumnsId = "keepOldColumns"

  val chorusScriptId = "chorus_path"

  val typeOptions = Seq(ColumnType.DateTime, ColumnType.Double, ColumnType.String,
    ColumnType.Float, ColumnType.Int, ColumnType.Long).map(_.name)

  val pythonScriptModelKey = "pythonScript"

  def newColType(params: OperatorParameters): ColumnType.TypeValue = {
    ColumnType.TypeValue(params.getStringValue(outputColTypeId))
  }

  def keepColumns(params: OperatorParameters): Boolean = {
    params.getStringValue(keepOldColumnsId) == "Yes"
  }

  /**
   * Any parse failure yields null instead of an exception. For example, "3.5" with Int gives null,
   * while "3.5" with Double gives 3.5. Types not listed, such as String, return the text
   * unchanged.
   */
  def newColumnValue(colType: ColumnType.TypeValue, x: String): Any = {
    try {
      if (colType == ColumnType.Int) {
        x.toInt
      } else if (colType == ColumnType.Double) {
        x.toDouble
      } else if (colType == ColumnType.Long) {
        x.toLong
      } else if (colType == ColumnType.Float) {
        x.toFloat
      } else {
        x
      }
    } catch {
      case e: Throwable => {
        null
      }
    }
  }

  def generateHdfsPythonPathFromChorusFile(operatorParameters: OperatorParameters): (String, Boolean) = {
    val chorusFile = operatorParameters.getChorusFile(chorusScriptId)
    // A chosen Chorus file wins over the HDFS path. For example, output path /out/run and file
    // name clean give /out/run.clean.py with flag true. With no Chorus file, the HDFS parameter is
    // returned with flag false.
    if (null != chorusFile && chorusFile.isDefined) {
      (HdfsParameterUtils.getOutputPath(operatorParameters) +"."+ chorusFile.get.name + ".py", true)
    } else {
      (operatorParameters.getStringValue(hdfsScriptId), false)
    }
  }
}
