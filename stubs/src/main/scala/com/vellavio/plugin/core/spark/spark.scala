// Stand-in for the host's plug-in SDK: the Spark job and runtime that the operators extend, run on Spark
// in local mode.
package com.vellavio.plugin.core.spark

import com.vellavio.plugin.core.{OperatorListener, OperatorParameters, TypeArguments}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession

import scala.collection.mutable

class AlpineSparkEnvironment(val sparkSession: SparkSession, val appConf: mutable.Map[String, String]) {
  def getSparkUtils: SparkRuntimeUtils = new SparkRuntimeUtils(sparkSession.sparkContext)
}

/**
 * Each form of onExecution runs through the other, so a job overrides the one that it needs.
 */
abstract class SparkIOTypedPluginJob[I, O] {
  def onExecution(sparkContext: SparkContext,
                  appConf: mutable.Map[String, String],
                  input: I,
                  operatorParameters: OperatorParameters,
                  listener: OperatorListener): O =
    onExecution(new AlpineSparkEnvironment(SparkSession.builder.getOrCreate(), appConf), input, operatorParameters,
      listener)

  def onExecution(alpineSparkEnvironment: AlpineSparkEnvironment,
                  input: I,
                  operatorParameters: OperatorParameters,
                  listener: OperatorListener): O =
    onExecution(alpineSparkEnvironment.sparkSession.sparkContext, alpineSparkEnvironment.appConf, input,
      operatorParameters, listener)
}

class SparkJobConfiguration(val additionalParameters: mutable.Map[String, String] = mutable.Map())

abstract class SparkRuntimeWithIOTypedJob[J <: SparkIOTypedPluginJob[I, O], I, O] {
  def getSparkJobConfiguration(parameters: OperatorParameters, input: I): SparkJobConfiguration =
    new SparkJobConfiguration()

  /**
   * The host runs the operator here: the job, created from J, gets the configuration's additional
   * parameters as its appConf.
   */
  def onExecution(sparkSession: SparkSession, input: I, parameters: OperatorParameters,
                  listener: OperatorListener): O = {
    val configuration = getSparkJobConfiguration(parameters, input)
    TypeArguments.create[J](this, 0).onExecution(sparkSession.sparkContext, configuration.additionalParameters, input,
      parameters, listener)
  }
}
