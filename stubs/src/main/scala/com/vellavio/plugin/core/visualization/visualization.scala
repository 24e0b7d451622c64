// Stand-in for the host's plug-in SDK: the visual models that the host shows after a run.
package com.vellavio.plugin.core.visualization

import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils

import scala.collection.mutable.ArrayBuffer

trait VisualModel

case class TextVisualModel(text: String) extends VisualModel

case class HtmlVisualModel(html: String) extends VisualModel

case class TabularVisualModel(columns: Seq[String], rows: Seq[Seq[Any]]) extends VisualModel

class CompositeVisualModel extends VisualModel {
  val models: ArrayBuffer[(String, VisualModel)] = ArrayBuffer()
  def addVisualModel(name: String, model: VisualModel): Unit = models += name -> model
}

class VisualModelFactory(sparkUtils: SparkRuntimeUtils) {
  /** The dataset's columns and its first 100 rows, read back. */
  def createTabularDatasetVisualization(dataset: HdfsTabularDataset): VisualModel = {
    val dataFrame = sparkUtils.getDataFrame(dataset)
    TabularVisualModel(dataFrame.columns, dataFrame.take(100).map(_.toSeq))
  }
}
