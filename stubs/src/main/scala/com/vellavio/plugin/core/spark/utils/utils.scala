// Stand-in for the host's plug-in SDK: reading and writing datasets with Spark, and the removal and report of
// bad rows.
package com.vellavio.plugin.core.spark.utils

import com.vellavio.plugin.core.OperatorInfo
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.io.defaults.{HdfsAvroDatasetDefault, HdfsDelimitedTabularDatasetDefault, HdfsParquetDatasetDefault}
import com.vellavio.plugin.core.utils.HdfsStorageFormatType
import org.apache.spark.SparkContext
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SaveMode, SparkSession}

class SparkRuntimeUtils(val sparkContext: SparkContext) {

  def getDataFrame(dataset: HdfsTabularDataset): DataFrame = {
    val reader = SparkSession.builder.getOrCreate().read
    val names = dataset.tabularSchema.getDefinedColumns.map(_.columnName)
    dataset match {
      case delimited: HdfsDelimitedTabularDataset =>
        reader.schema(convertTabularSchemaToSparkSQLSchema(dataset.tabularSchema))
          .option("sep", delimited.tsvAttributes.delimiter.toString)
          .option("header", delimited.tsvAttributes.containsHeader).csv(dataset.path)
      case _: HdfsAvroDataset => reader.format("avro").load(dataset.path).toDF(names: _*)
      case _: HdfsParquetDataset => reader.parquet(dataset.path).toDF(names: _*)
    }
  }

  /**
   * Writes the DataFrame at the path, failing if something is there unless overwrite is set, and returns
   * the dataset written, carrying the addendum. TSV uses a tab whatever tsvAttributes' delimiter is.
   */
  def saveDataFrame(path: String, dataFrame: DataFrame, storageFormat: HdfsStorageFormatType.Value,
                    overwrite: Boolean, sourceOperatorInfo: Option[OperatorInfo], addendum: Map[String, AnyRef],
                    tsvAttributes: TSVAttributes): HdfsTabularDataset = {
    val writer = dataFrame.write.mode(if (overwrite) SaveMode.Overwrite else SaveMode.ErrorIfExists)
    val schema = convertSparkSQLSchemaToTabularSchema(dataFrame.schema)
    storageFormat match {
      case HdfsStorageFormatType.Avro =>
        writer.format("avro").save(path)
        HdfsAvroDatasetDefault(path, schema, addendum)
      case HdfsStorageFormatType.Parquet =>
        writer.parquet(path)
        HdfsParquetDatasetDefault(path, schema, addendum)
      case _ =>
        val attributes =
          if (storageFormat == HdfsStorageFormatType.TSV) tsvAttributes.copy(delimiter = '\t') else tsvAttributes
        writer.option("sep", attributes.delimiter.toString).option("header", attributes.containsHeader).csv(path)
        HdfsDelimitedTabularDatasetDefault(path, schema, attributes, addendum)
    }
  }

  def saveDataFrame(path: String, dataFrame: DataFrame, storageFormat: HdfsStorageFormatType.Value,
                    overwrite: Boolean, addendum: Map[String, AnyRef], tsvAttributes: TSVAttributes): HdfsTabularDataset =
    saveDataFrame(path, dataFrame, storageFormat, overwrite, None, addendum, tsvAttributes)

  def convertTabularSchemaToSparkSQLSchema(schema: TabularSchema): StructType =
    StructType(schema.getDefinedColumns.map(column =>
      StructField(column.columnName, convertColumnTypeToSparkSQLDataType(column.columnType)._1)))

  /**
   * DateTime becomes a timestamp only when transformDateTime is set, else it stays text. The second value
   * tells whether it became a timestamp.
   */
  def convertColumnTypeToSparkSQLDataType(columnType: ColumnType.TypeValue,
                                          transformDateTime: Boolean = true): (DataType, Boolean) = {
    val toTimestamp = transformDateTime && columnType == ColumnType.DateTime
    val dataType = columnType match {
      case ColumnType.Int => IntegerType
      case ColumnType.Long => LongType
      case ColumnType.Double => DoubleType
      case ColumnType.Float => FloatType
      case _ if toTimestamp => TimestampType
      case _ => StringType
    }
    (dataType, toTimestamp)
  }

  def convertSparkSQLSchemaToTabularSchema(schema: StructType): TabularSchema =
    TabularSchema(schema.fields.map(field => ColumnDef(field.name, field.dataType match {
      case IntegerType => ColumnType.Int
      case LongType => ColumnType.Long
      case DoubleType => ColumnType.Double
      case FloatType => ColumnType.Float
      case TimestampType | DateType => ColumnType.DateTime
      case _ => ColumnType.String
    })))
}

object BadDataReportingUtils {
  val defaultDataRemovedMessage = "due to null values"

  /**
   * Splits the rows into those kept and those removed, keeping at most amountToWrite of the removed ones.
   */
  def removeDataFromDataFrame(removeRow: Row => Boolean, dataFrame: DataFrame,
                              amountToWrite: Long): (DataFrame, DataFrame) = {
    val removed = dataFrame.filter(removeRow)
    (dataFrame.filter((row: Row) => !removeRow(row)),
      if (amountToWrite < Int.MaxValue) removed.limit(amountToWrite.toInt) else removed)
  }

  /**
   * Writes the removed rows at badDataPath when the setting asks for some and there are any, and returns
   * the message that reports them.
   */
  def handleNullDataAsDataFrame(amountToWrite: Long, badDataPath: String, inputCount: Long, outputCount: Long,
                                badDataFrame: DataFrame, sparkUtils: SparkRuntimeUtils,
                                storageFormat: HdfsStorageFormatType.Value, overwrite: Boolean,
                                operatorInfo: Option[OperatorInfo], dataRemovedDueTo: String): String = {
    val removed = inputCount - outputCount
    val written = if (amountToWrite > 0 && removed > 0) {
      sparkUtils.saveDataFrame(badDataPath, badDataFrame, storageFormat, overwrite, operatorInfo, Map(),
        TSVAttributes.defaultCSV)
      s" They were written to $badDataPath."
    } else ""
    s"Input data size: $inputCount rows. Output data size: $outputCount rows. " +
      s"$removed rows were removed $dataRemovedDueTo.$written"
  }
}

object MLlibUtils {
  def anyToDouble(any: Any): Double = any match {
    case number: Number => number.doubleValue
    case other => other.toString.toDouble
  }
}
