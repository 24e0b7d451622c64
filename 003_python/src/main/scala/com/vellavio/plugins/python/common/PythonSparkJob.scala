package com.vellavio.plugins.python.common

import com.vellavio.plugin.core.io.ColumnType
import com.vellavio.plugin.core.spark.templates.SparkDataFrameJob
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters}
import org.apache.commons.lang.StringEscapeUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkFiles
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}

abstract class PythonSparkJob extends SparkDataFrameJob {

  def getInputData(operatorParameters: OperatorParameters,
                   dataFrame: DataFrame,
                   sparkUtils: SparkRuntimeUtils): RDD[String] = {

    val inputColumns = operatorParameters.getTabularDatasetSelectedColumnNames(PythonUtils.inputColId)

    val inputColumnNames = dataFrame.schema.fieldNames

    // Indexes are sorted, so the script receives columns in the DataFrame's schema order, not the
    // order they were ticked.
    val orderedInputColumns = inputColumns.map(inputColumnNames.indexOf(_)).sorted

    dataFrame.rdd.map(row => {
      orderedInputColumns.map(i => {
        // Each value is CSV-escaped and joined by commas, giving one text line per row on the
        // script's stdin. For example, the values a,b and 3 become "a,b",3, and a null is an empty field.
        StringEscapeUtils.escapeCsv(Option(row.get(i)).map(_.toString).getOrElse(""))
      }).mkString(",")
    })
  }

  def getPythonScript(sparkContext: org.apache.spark.SparkContext, pathParamValue: String): (String, String) = {
    // Only the first file matched by the path is used. If the path matches nothing, first()
    // throws.
    val (actualPath, pythonScriptContent) = sparkContext.wholeTextFiles(pathParamValue).first()
    // The script is shipped to every node. SparkFiles.get looks it up by bare file name, so the
    // directory part of the path is dropped.
    sparkContext.addFile(actualPath)
    val pythonFileName = new Path(actualPath).getName()
    val localFile = SparkFiles.get(pythonFileName)
    (localFile, pythonScriptContent)
  }

  def processPipedResult(operatorParameters: OperatorParameters,
                         dataFrame: DataFrame,
                         sparkUtils: SparkRuntimeUtils,
                         pipedResult: RDD[String]): DataFrame = {
    val columnName = operatorParameters.getStringValue(PythonUtils.outputColNameId)
    val colType = PythonUtils.newColType(operatorParameters)

    val sqlType = sparkUtils.convertColumnTypeToSparkSQLDataType(colType, false)

    //The python process will return a String RDD. We map it to the appropriate type here.
    val rowRDD = pipedResult.map(x => {
      // A line that fails to parse for the chosen numeric type becomes a null cell instead of
      // failing the job. For example, "3.5" with Int gives null.
      try {
        if (colType == ColumnType.Int) {
          Row(x.toInt)
        } else if (colType == ColumnType.Double) {
          Row(x.toDouble)
        } else if (colType == ColumnType.Long) {
          Row(x.toLong)
        } else if (colType == ColumnType.Float) {
          Row(x.toFloat)
        } else
          Row(x)
      }
      catch {
        case e: Throwable => {
          Row(null)
        }
      }
    })

    //We set the column name according to the user's specification.
    val schema = StructType(Array(StructField(columnName, sqlType._1)))

    //Create the actual output dataFrame
    // The output holds only the script's column, with one row per line the script printed.
    dataFrame.sqlContext.createDataFrame(rowRDD, schema)
  }

  @throws(classOf[Exception])
  override def transformWithAddendum(operatorParameters: OperatorParameters,
                        dataFrame: DataFrame,
                        sparkUtils: SparkRuntimeUtils,
                        listener:OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    val sparkContext = dataFrame.sqlContext.sparkContext

    val (pythonPath, fileCopiedFromChorus) = PythonUtils.generateHdfsPythonPathFromChorusFile(operatorParameters)

    //add the Python script file to each node on the cluster and get it path

    val (script, scriptContent) = getPythonScript(sparkContext, pythonPath)

    // The addendum holds where the script came from and its full text, for a script copied from
    // Chorus and for an HDFS script alike.
    val scriptContentMessage = if(fileCopiedFromChorus){

      listener.notifyMessage("Retrieving Python Script from Copied from Chorus to HDFS at Path" + pythonPath)

      s"""Python Script Copied from Chorus File to HDFS location: $pythonPath\n""" +
        scriptContent
    } else {
      s"""Python Script from: $pythonPath"""  + "\n" +
        scriptContent
    }

    // pipe starts a separate python process for each partition, feeding it that partition's lines.
    val inputData = getInputData(operatorParameters, dataFrame, sparkUtils)
    //Pipe the input data to the python script
    //The result is an String RDD piped from the python script
    val pipedResult = inputData.pipe("python " + script)

    //process pipedResult RDD[String] into a DataFrame with the appropriate schema
    val resultDF = processPipedResult(operatorParameters, dataFrame, sparkUtils, pipedResult)
    val addendum: Map[String, AnyRef] =  Map(
      PythonUtils.pythonScriptModelKey -> scriptContentMessage
    )

    (resultDF, addendum)
  }

}
