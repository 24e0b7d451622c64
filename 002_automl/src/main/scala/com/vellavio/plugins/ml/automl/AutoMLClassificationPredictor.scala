package com.vellavio.plugins.ml.automl

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, HdfsTabularDataset, OperatorSchemaManager, TSVAttributes,
TabularSchema, Tuple2}
import com.vellavio.plugin.core.spark.{SparkIOTypedPluginJob, SparkRuntimeWithIOTypedJob, AlpineSparkEnvironment}
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, HdfsStorageFormatType}
import com.vellavio.plugin.core.dialog.OperatorDialog
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.DataFrame

class AutoMLClassifierPredictorSignature
  extends OperatorSignature[
    AutoMLClassifierPredictorGUINode,
    AutoMLClassifierPredictorRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      className = "AutoML Classification Predictor",
      category = "AutoML",
      authorOption = Some("Sample Author"),
      version = 1,
      iconNameOption = None,
      helpURLOption = None,
      shortDescriptionOption = Some("A Binary Classifier prediction operator that scores input data on a " +
        "previously-trained AutoML model.")

    )
  }
}

class AutoMLClassifierPredictorGUINode
  extends OperatorGUINode[
    Tuple2[HdfsTabularDataset, HdfsAutoMLModel],
    HdfsTabularDataset] {

  /**
    * Function to specify custom behaviour of the operator at design time once there is a change in Input
    * Or if a parameter value is changed.
    *
    * @param inputSchemas           The input schemas For Input Connection Points.
    * @param params                 The operator parameters.
    * @param operatorSchemaManager  OperatorSchemaManager to get the available output schema.
    * @return The operator status.
    */

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {

    // With no input connected, status is false and no output schema is set.
    if (inputSchemas.nonEmpty) {
      // Only the first schema in the map is used to derive the output columns.
      val inputSchema = inputSchemas.head._2
      // Scored schema is input schema plus prediction column added.
      val columns = inputSchema.getDefinedColumns ++ Seq[ColumnDef](new ColumnDef("PRED_AUTOML", ColumnType.Double))
      val scoredSchema = TabularSchema(columns)
      // Declares PRED_AUTOML as Double so downstream operators see the scored column at design
      // time; it must match the name the job writes.
      operatorSchemaManager.setOutputSchema(scoredSchema)
      OperatorStatus(true)
    }
    else OperatorStatus(false)
  }

  /**
    * Function to specify custom behaviour of the operator once the visual element is placed on the
    * Alpine Canvas.
    *
    * @param operatorDialog            The reference to the dialog.
    * @param operatorDataSourceManager The data source manager.
    * @param operatorSchemaManager     The schema manager.
    */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)
    // CSV is only the default selection; the job reads the chosen format back at run time.
    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog,
      HdfsStorageFormatType.CSV)
  }
}

class AutoMLClassifierPredictorRuntime
  extends SparkRuntimeWithIOTypedJob[
    AutoMLClassifierPredictorJob,
    Tuple2[HdfsTabularDataset, HdfsAutoMLModel],
    HdfsTabularDataset] {
}

class AutoMLClassifierPredictorJob
  extends SparkIOTypedPluginJob[Tuple2[HdfsTabularDataset, HdfsAutoMLModel], HdfsTabularDataset] {

  /**
    * Alpine Spark Backend calls this function to run the job and passes the handle to Input Data Frame and Spark
    * context along with Operator Parameters. These are wrapped inside Alpine Spark Environment.

    * @param alpineSparkEnvironment The spark environment for this operator.
    * @param input The input represented by an object of type T.
    * @param operatorParameters Operator Parameters.
    * @param listener The Operator Listener.
    * @return The output represented by an object of type S.
    *
    */
  override def onExecution(alpineSparkEnvironment: AlpineSparkEnvironment,
                           input: Tuple2[HdfsTabularDataset, HdfsAutoMLModel],
                           operatorParameters: OperatorParameters,
                           listener: OperatorListener): HdfsTabularDataset = {

    // Get the Spark utilities
    val sparkUtils = alpineSparkEnvironment.getSparkUtils

    // Read Input
    val df: DataFrame = sparkUtils.getDataFrame(input._1)
    val mdlWrapper: HdfsAutoMLModel = input._2

    // load pipeline model from model path
    val pipeline_model = PipelineModel.read.load(mdlWrapper.model_path)

    // Predict on dataframe and store scores as PRED_AUTOML
    val df_scored = pipeline_model.transform(df)

    // Drops the intermediate columns the pipeline adds, keeping only the original input columns
    // and "prediction". If the input already has a "prediction" column, that column is kept under
    // the same name.
    val columns_to_keep = df_scored.columns.filter(m => df.columns.contains(m) ||
      m == "prediction")
    // select needs a first name plus varargs, so head fails if no columns remain. If the model
    // emits no "prediction" column, the rename does nothing and the output lacks PRED_AUTOML.
    val df_out = df_scored.select(columns_to_keep.head, columns_to_keep.tail: _*).withColumnRenamed("prediction",
      "PRED_AUTOML")

    //Expected Output Path
    val outputPath = HdfsParameterUtils.getOutputPath(operatorParameters)

    //Standard addendum with an empty message:
    val message: String = ""
    val addendum = AddendumWriter.createStandardAddendum(message)
    val storageFormat = HdfsParameterUtils.getHdfsStorageFormatType(operatorParameters)

    //Overwrite mode for writing the output in HDFS
    val overwrite = HdfsParameterUtils.getOverwriteParameterValue(operatorParameters)
    // The result overwrites existing output only when the overwrite parameter allows it.
    sparkUtils.saveDataFrame(outputPath, df_out, storageFormat, overwrite, addendum, TSVAttributes.defaultCSV)

  }

}
