// Stand-in for the host's plug-in SDK: the templates of an operator that turns one DataFrame into another.
package com.vellavio.plugin.core.spark.templates

import com.vellavio.plugin.core.io.{ColumnDef, HdfsTabularDataset, OperatorSchemaManager, TSVAttributes, TabularSchema}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.spark.{AlpineSparkEnvironment, SparkIOTypedPluginJob, SparkRuntimeWithIOTypedJob}
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import com.vellavio.plugin.core.{OperatorGUINode, OperatorListener, OperatorParameters, OperatorStatus}
import org.apache.spark.sql.DataFrame

abstract class SparkDataFrameGUINode[J <: SparkDataFrameJob]
  extends OperatorGUINode[HdfsTabularDataset, HdfsTabularDataset] {

  def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters): Seq[ColumnDef] =
    inputSchema.getDefinedColumns

  override protected def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                                  params: OperatorParameters,
                                                  operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    inputSchemas.values.headOption.foreach(inputSchema =>
      operatorSchemaManager.setOutputSchema(TabularSchema(defineOutputSchemaColumns(inputSchema, params))))
    OperatorStatus(inputSchemas.nonEmpty)
  }
}

abstract class SparkDataFrameJob extends SparkIOTypedPluginJob[HdfsTabularDataset, HdfsTabularDataset] {
  def transformWithAddendum(operatorParameters: OperatorParameters,
                            dataFrame: DataFrame,
                            sparkUtils: SparkRuntimeUtils,
                            listener: OperatorListener): (DataFrame, Map[String, AnyRef])

  override def onExecution(alpineSparkEnvironment: AlpineSparkEnvironment,
                           input: HdfsTabularDataset,
                           operatorParameters: OperatorParameters,
                           listener: OperatorListener): HdfsTabularDataset = {
    val sparkUtils = alpineSparkEnvironment.getSparkUtils
    val (output, addendum) =
      transformWithAddendum(operatorParameters, sparkUtils.getDataFrame(input), sparkUtils, listener)
    sparkUtils.saveDataFrame(HdfsParameterUtils.getOutputPath(operatorParameters), output,
      HdfsParameterUtils.getHdfsStorageFormatType(operatorParameters),
      HdfsParameterUtils.getOverwriteParameterValue(operatorParameters), addendum, TSVAttributes.defaultCSV)
  }
}

abstract class SparkDataFrameRuntime[J <: SparkDataFrameJob]
  extends SparkRuntimeWithIOTypedJob[J, HdfsTabularDataset, HdfsTabularDataset]
