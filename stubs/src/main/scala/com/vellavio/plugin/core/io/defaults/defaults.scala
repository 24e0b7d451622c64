// Stand-in for the host's plug-in SDK: the dataset classes that the operators create.
package com.vellavio.plugin.core.io.defaults

import com.vellavio.plugin.core.io._

case class HdfsDelimitedTabularDatasetDefault(path: String, tabularSchema: TabularSchema, tsvAttributes: TSVAttributes,
                                              addendum: Map[String, AnyRef]) extends HdfsDelimitedTabularDataset

case class HdfsAvroDatasetDefault(path: String, tabularSchema: TabularSchema, addendum: Map[String, AnyRef])
  extends HdfsAvroDataset

case class HdfsParquetDatasetDefault(path: String, tabularSchema: TabularSchema, addendum: Map[String, AnyRef])
  extends HdfsParquetDataset
