// Stand-in for the host's plug-in SDK: schemas and the datasets that the operators read and write.
package com.vellavio.plugin.core.io

import com.vellavio.plugin.core.OperatorInfo

object ColumnType {
  case class TypeValue(name: String)
  val String = TypeValue("String")
  val Int = TypeValue("Int")
  val Long = TypeValue("Long")
  val Double = TypeValue("Double")
  val Float = TypeValue("Float")
  val DateTime = TypeValue("DateTime")
}

case class ColumnDef(columnName: String, columnType: ColumnType.TypeValue)

case class TabularSchema(columns: Seq[ColumnDef]) {
  def getDefinedColumns: Seq[ColumnDef] = columns
}

class OperatorSchemaManager {
  var outputSchema: Option[TabularSchema] = None
  def setOutputSchema(schema: TabularSchema): Unit = outputSchema = Some(schema)
}

trait IOBase {
  def addendum: Map[String, AnyRef]
}

trait HdfsTabularDataset extends IOBase {
  def path: String
  def tabularSchema: TabularSchema
}

trait HdfsDelimitedTabularDataset extends HdfsTabularDataset {
  def tsvAttributes: TSVAttributes
}

trait HdfsAvroDataset extends HdfsTabularDataset

trait HdfsParquetDataset extends HdfsTabularDataset

case class TSVAttributes(delimiter: Char, containsHeader: Boolean)

object TSVAttributes {
  val defaultCSV = TSVAttributes(',', containsHeader = false)
}

/** Several inputs, each with the operator that it came from. */
case class IOList[T](elements: Seq[T], sources: Seq[OperatorInfo])

case class Tuple2[A, B](_1: A, _2: B)
