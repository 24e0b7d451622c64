/*
 * Defines a Spark operator that pipes chosen input columns through a user's Python script and
 * turns each line the script prints into a row of a new CSV dataset on HDFS. The dialog collects
 * the script, the input columns, comma-separated output names, one output type shared by all
 * outputs, a coalesce choice and the HDFS output settings. The runtime first writes a script
 * supplied as a file parameter to its HDFS path, then runs the job. The job may put all input
 * lines in one partition before piping, and parses the piped lines into a DataFrame. Its schema is
 * built from the same names and type as defineOutputSchemaColumns, so the schema shown at design
 * time matches the output.
 */
package com.vellavio.plugins.python.pythonexecute

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.io.{TabularSchema, ColumnType, ColumnDef, HdfsTabularDataset}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.spark.templates.SparkDataFrameRuntime
import com.vellavio.plugin.core.utils.{HdfsParameterUtils,HdfsStorageFormatType}
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.io.OperatorSchemaManager
import com.vellavio.plugins.python.common.{PythonUtils, PythonSparkJob, SparkPythonGUI}
import org.apache.commons.lang.StringEscapeUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.{DataFrame,Row,SparkSession}
import scala.util.Try

class SparkPythonExecuteSignature extends OperatorSignature[SparkPythonExecuteGUI, SparkPythonExecuteRuntime]{
  override def getMetadata: OperatorMetadata = {
    new OperatorMetadata(
      "Spark Python Runner",
      "Experimental",
      Some("Alpine Data"),
      1,
      None,
      None,
      None)
  }
}

class SparkPythonExecuteGUI extends SparkPythonGUI[SparkPythonExecuteJob] {
  override def onPlacement(operatorDialog: OperatorDialog, operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    super.addPythonScriptSelectorParam(operatorDialog)
    super.addInputColsParam(operatorDialog)
    // The ".+" filter rejects an empty value, so outputNames always has text to split.
    operatorDialog.addStringBox(
      PythonExecuteUtils.outputColNamesParamID,
      "Comma Separated List of OutputNames", "Result", ".+", addTextFilter = true
    )
    operatorDialog.addDropdownBox(
      PythonUtils.outputColTypeId,
      "Output Column Type",
      PythonUtils.typeOptions,
      ColumnType.String.name)

    // Only "Yes" enables coalescing; getInputData compares it ignoring case.
    operatorDialog.addRadioButtons(
      PythonExecuteUtils.coalesceParamID,
      "Coalesce To One Partition",
      Seq("Yes","No"),
      "No"
    )

    HdfsParameterUtils.addHdfsStorageFormatParameter(
      operatorDialog = operatorDialog, types = HdfsStorageFormatType.CSV)
    HdfsParameterUtils.addStandardHdfsOutputParameters(
      operatorDialog = operatorDialog, defaultFileName = "spark_python")
  }

  override def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters): Seq[ColumnDef] = {
    // Entry "a,b" gives two columns, a and b, both of the type chosen in the dropdown.
    val outputNames = PythonExecuteUtils.outputNames(params)
    val t = PythonUtils.newColType(params)
    outputNames.map(new ColumnDef(_, t))
  }
}

class SparkPythonExecuteRuntime extends SparkDataFrameRuntime[SparkPythonExecuteJob]{

  /**
   * A script chosen from Chorus is copied to the path that the job reads it from before the job runs.
   */
  override def onExecution(sparkSession: SparkSession, input: HdfsTabularDataset, parameters: OperatorParameters,
                           listener: OperatorListener): HdfsTabularDataset = {
    // The flag is true when the script came from a file parameter, whose text must then be written
    // to pythonPath.
    val (pythonPath, fileCopiedFromChorus) = PythonUtils.generateHdfsPythonPathFromChorusFile(parameters)
    if (fileCopiedFromChorus) {
      val path = new Path(pythonPath)
      // Passing true to create overwrites an existing file, so the newest script text replaces an
      // older copy at the same path.
      val out = path.getFileSystem(sparkSession.sparkContext.hadoopConfiguration).create(path, true)
      try out.write(parameters.getChorusFile(PythonUtils.chorusScriptId).get.text.getBytes("UTF-8"))
      finally out.close()
    }
    // Must run after the write above, because the job reads the script from pythonPath.
    super.onExecution(sparkSession, input, parameters, listener)
  }
}

class SparkPythonExecuteJob extends PythonSparkJob {
  override def getInputData(operatorParameters: OperatorParameters,
                            dataFrame: DataFrame,
                            sparkUtils: SparkRuntimeUtils): RDD[String] ={
    val inputData = super.getInputData(operatorParameters, dataFrame, sparkUtils)
    // coalesce(1) merges partitions without a shuffle, so the script receives all lines from a
    // single partition.
    if (operatorParameters.getStringValue(PythonExecuteUtils.coalesceParamID).equalsIgnoreCase("Yes"))
      inputData.coalesce(1)
    else
     inputData
  }

  override def processPipedResult(operatorParameters: OperatorParameters,
                         dataFrame: DataFrame,
                         sparkUtils: SparkRuntimeUtils,
                         pipedResult: RDD[String]) = {
    val columnType = PythonUtils.newColType(operatorParameters)
    // Only the Spark SQL type (the first element of the returned pair) is used; every output field
    // gets it.
    val sqlType = sparkUtils.convertColumnTypeToSparkSQLDataType(columnType,transformDateTime = false)._1
    val outputCols = PythonExecuteUtils.outputNames(operatorParameters)
    // Each line is read as CSV, as the input lines are written: commas inside double quotes do not
    // split, quotes are removed, and trailing empty fields are kept. Every value is converted with the
    // one chosen column type.
    val csvSeparator = java.util.regex.Pattern.compile(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")
    val rowRDD = pipedResult.map(line => {
      val values = csvSeparator.split(line, -1)
      Row.fromSeq(values.map(x =>
        PythonUtils.newColumnValue(columnType, StringEscapeUtils.unescapeCsv(x))
      ))
    })

    // Fields follow the order of the output names, so the first value on each line fills the first
    // named column.
    val structFields = outputCols.zipWithIndex.map { case (x, i) => new StructField(
      Try(outputCols(i)).getOrElse("OutputColumn+i"),
      sqlType)
    }
    // Rows are matched to the schema by position, not by name.
    dataFrame.sqlContext.createDataFrame(rowRDD, new StructType(structFields))
  }
}

//Util functions used by the Python execute operator.
object PythonExecuteUtils {
  /**
   * These keys link the dialog controls to the code that reads their values, so both sides must
   * use the same string.
   */
  val outputColNamesParamID = "outputNamesID"
  val coalesceParamID = "coID"
  def outputNames(operatorParameters: OperatorParameters): Array[String] = {
    // Java split drops trailing empty strings, so "a,b," yields two names, a and b.
    operatorParameters.getStringValue(outputColNamesParamID).split(",")
  }
}
