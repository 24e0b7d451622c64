package com.vellavio.plugins.ml.automl

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog._
import com.vellavio.plugin.core.io.ColumnType
import com.vellavio.plugin.core.io.{HdfsTabularDataset, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.spark.{AlpineSparkEnvironment, SparkIOTypedPluginJob, SparkJobConfiguration, SparkRuntimeWithIOTypedJob}
import com.vellavio.plugin.core.utils.SparkParameterUtils
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel}
import com.vellavio.plugin.core.{OperatorGUINode, OperatorListener, OperatorParameters, OperatorSignature}
import org.apache.spark.ml.classification.{GBTClassifier, LogisticRegression, RandomForestClassifier}
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator
import org.apache.spark.ml.feature.{StringIndexer, VectorAssembler, VectorIndexer}
import org.apache.spark.ml.tuning.CrossValidatorModel
import org.apache.spark.ml.Pipeline

/**
  * This is the signature class for the AutoML Classifier Spark.
  */
class AutoMLClassifierTrainerSignature extends OperatorSignature[
  AutoMLClassifierTrainerGUINode,
  AutoMLClassifierTrainerRuntime] {

  /**
    * Provides the metadata describing the Operator.
    * @return the Operator's metadata.
    */
  override def getMetadata(): com.vellavio.plugin.core.OperatorMetadata = {
    new com.vellavio.plugin.core.OperatorMetadata(
      // the name of the operator that will appear in the Operator Catalog in Alpine Forest.
      "AutoML Classification Trainer",
      // the name of the category that this operator should be placed in.
      "AutoML",
      // the author of the operator.
      Some("Sample Author"),
      // the version number of the current implementation of the operator.
      // If you make changes to your operator, increment this value.
      //  Old operators with lower version numbers will be marked as outdated in the Canvas
      1,
      None,
      None,
      // A longer, plain text description of what the operator does. (used in the Operator Catalog)
      Some("A Binary Classifier training operator that performs AutoML in the form of hyper-parameter grid search to produce optimized models.")
    )
  }
}

object AutoMLClassificationUtils {

}

/**
  * GUI node for the AutoML Classifier Spark.
  * This is the GUI node where you specify the options when using the Operator on the Alpine Canvas.
  */
class AutoMLClassifierTrainerGUINode extends OperatorGUINode[HdfsTabularDataset, HdfsAutoMLModel] {

  /**
    * Define the dialog elements and set dialog behavior that will
    * display on the canvas when a user drags your operator onto the Alpine Canvas.
    */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    // a dropbox for the response column for classification.
    //  This column can either be a string or an numeric of type int or long
    operatorDialog.addTabularDatasetColumnDropdownBox(
      "automl_responseColumn",
      "Response Column",
      new ColumnFilter(Set(ColumnType.Int, ColumnType.Long, ColumnType.String)),
      "main",
      true
      )

    // a multiselection for the predictor columns, afterwards referred to as features
    // only numeric columns are offered
    operatorDialog.addTabularDatasetColumnCheckboxes(
      "automl_predictorColumns",
      "Predictor Columns",
      ColumnFilter.NumericOnly,
      "main",
      true
      )

    // create a dialog that allows users to specify a path to an HDFS directory
    operatorDialog.addHdfsDirectorySelector(
      "automl_tmppath",
      "Model Output Location",
      "@default_tmp_dir/mdl_@user_id@flow_name",
      true
    )

    //allow the user to select options regarding number of executors, executor memory, etc on the canvas.
    SparkParameterUtils.addStandardSparkOptions(
      operatorDialog,
      List(new SparkParameter("alpine.spark.show.stage.progress", "Show Spark progress stages", "false", false, false))
    )

  } // end of onPlacement

  /**
    * Creates the VisualModel, which is displayed in the Results tab of the Flow Executor dialog on the Canvas.
    * @param params Operator Parameters
    * @param output The output of the Runtime portion of the code: the model path and the HTML results in its addendum
    * @return visual A visual model
    */
  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsAutoMLModel,
                                     visualFactory: com.vellavio.plugin.core.visualization.VisualModelFactory): VisualModel = {
    val compositeVisualModel = new CompositeVisualModel()

    // Both keys are written by onExecution. apply throws if either one is missing.
    val addendum = output.addendum
    // for classification
    compositeVisualModel.addVisualModel(
      "Leaderboard",
      new HtmlVisualModel(addendum("leaderboard").asInstanceOf[String])
      )
    compositeVisualModel.addVisualModel(
      "Best Model",
      new HtmlVisualModel(addendum("best_model").toString)
    )
    compositeVisualModel

  }

  // the operator is always reported as valid
  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema], params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): com.vellavio.plugin.core.OperatorStatus = {
    // No schema or parameter checks are made here, so bad selections surface only at run time.
    com.vellavio.plugin.core.OperatorStatus(true)
  }

} //end of GUI Node class

/**
  * This is where the code that will be executed on the Spark environment, after the user executes the flow.
  */
class AutoMLClassifierTrainerRuntime extends
  SparkRuntimeWithIOTypedJob[AutoMLClassifierJob, HdfsTabularDataset, HdfsAutoMLModel] {

  override def getSparkJobConfiguration(parameters: OperatorParameters, input: HdfsTabularDataset): SparkJobConfiguration = {
    // The progress key is always set, and only the exact string "true" turns it on.
    val config = super.getSparkJobConfiguration(parameters, input)
    val showStageProgressKey = "alpine.spark.show.stage.progress"
    val showProgressParameter = parameters.getAdvancedSparkParameters().get(showStageProgressKey)
    showProgressParameter match {
      case Some("true") =>
        config.additionalParameters += (showStageProgressKey -> "true")
      case _ =>
        // false or not set
        config.additionalParameters += (showStageProgressKey -> "false")
    }
    config
  }
}

class AutoMLClassifierJob extends
  SparkIOTypedPluginJob[HdfsTabularDataset, HdfsAutoMLModel] {

  /**
   * Spark renders a Param as "uid__name", so the part after "__" is the bare name. For example
   * "logreg_ab12__regParam" becomes "regParam". Each pair prints as "(regParam,0.5)".
   */
  def getHyperparameterString(pm: org.apache.spark.ml.param.ParamMap): String = {
    (pm.toSeq.map(_.param.toString.split("__")(1)) zip pm.toSeq.map(_.value.toString)).mkString(", ")
  }

  /**
   * This takes the uid prefix before the first "_" and upper-cases it, giving "LOGREG", "GBTC" or
   * "RFC". It throws if the map is empty.
   */
  def getModelType(pm: org.apache.spark.ml.param.ParamMap): String = {
    pm.toSeq(0).param.toString.split("_")(0).toUpperCase
  }

  /**
   * CrossValidator keeps avgMetrics in the same order as the param maps it was given, so zipping
   * with the same grid pairs each row with its own score. zip stops at the shorter sequence.
   */
  def getModelPerfList(grid: Seq[org.apache.spark.ml.param.ParamMap], cv_model: CrossValidatorModel): Seq[((String, String), Double)] = {
    (grid.map(pm => getModelType(pm)) zip grid.map(pm => getHyperparameterString(pm))) zip cv_model.avgMetrics
  }

  def sortLeaderboard(leaderboard: Seq[((String, String), Double)]): Array[((String, String), Double)] = {
    // This sorts by score, highest first. The sort is stable, so equal scores stay in the input
    // order: LR, then GBT, then RF.
    scala.util.Sorting.stableSort(leaderboard, (e1: ((String, String), Double), e2: ((String, String), Double)) => e1._2 > e2._2)
  }

  def getModelInfoHTML(model_info: org.apache.spark.ml.param.ParamMap): String = {
    val mdl_info_extract = model_info.toSeq.map(_.param.toString.split("__")(1)) zip model_info.toSeq.map(_.value)
    // Each tuple prints as "(name,value)". Parentheses are dropped and every comma becomes a cell
    // break, so a value that contains a comma spreads over extra cells.
    val mdl_info_string = mdl_info_extract.mkString("</td></tr><tr><td>").replaceAll("(\\(|\\))", "").replace(",", "</td><td>")
    "<table><tr><td>" + mdl_info_string + "</td></tr></table>"
  }

  def formatLeaderboardRow(mdl_info: ((String, String), Double)): String = {
    val mdl_type = mdl_info._1._1
    // ", " must be replaced before "," or the separators between pairs would turn into colons. For
    // example "(regParam,0.5), (maxIter,10)" becomes "regParam:0.5<br>maxIter:10".
    val mdl_params = mdl_info._1._2.replaceAll("(\\(|\\))", "").replace(", ", "<br>").replace(",", ":")
    // The score is shown with four decimals, so 0.912345 becomes "0.9123".
    val mdl_perf = f"${mdl_info._2}%.4f"
    "<tr><td>" + mdl_type + "</td><td>" + mdl_params + "</td><td>" + mdl_perf + "</td></tr>"
  }

  /**
    * This is the method that will be executed within the Spark engine.
    *
    * @param alpineSparkEnvironment : contains the SparkSession object
    * @param input                  : Input that is coming into this part of the operator
    * @return : the HDFS path to where the model is stored, along with the HTML results
    */
  override def onExecution(alpineSparkEnvironment: AlpineSparkEnvironment,
                           input: HdfsTabularDataset,
                           operatorParameters: OperatorParameters,
                           listener: OperatorListener): HdfsAutoMLModel = {


    val sparkUtils: SparkRuntimeUtils = alpineSparkEnvironment.getSparkUtils

    //load data into spark data frame from HDFS location
    val df = sparkUtils.getDataFrame(input)

    // The grids give 3 LR, 3×3 GBT and 3×3 RF candidates, which is 21 leaderboard rows. With 2
    // folds and one final refit, that is 7, 19 and 19 fits.
    val lr_regparam = Array(0, 0.5, 1.0)
    val gbt_maxdepth = Array(4, 10, 20)
    val subsamplingrate = Array(0.4, 0.7, 1.0)
    val rf_numtrees = Array(20, 100, 150)

    // get user parameters: the name of the column to predict, the feature columns in the training set, and the model output path
    val responseCol = operatorParameters.getTabularDatasetSelectedColumnName("automl_responseColumn")
    // Only numeric columns are offered, which VectorAssembler requires.
    val predictorCols = operatorParameters.getTabularDatasetSelectedColumnNames("automl_predictorColumns")
    val tmpPath = operatorParameters.getStringValue("automl_tmppath")

    // Any assembled feature with at most 4 distinct values is indexed as categorical. The tree
    // models then treat it as unordered.
    val maxCategories = 4
    val maxIter = 10

    val assembler = new VectorAssembler().
      setInputCols(predictorCols).
      setOutputCol("raw_features")

    // By default the most frequent label value gets index 0.0, the next 1.0, and so on.
    val labelIndexer = new StringIndexer().
      setInputCol(responseCol).
      setOutputCol("label")

    val vectorIndexer = new VectorIndexer().
      setInputCol("raw_features").
      setOutputCol("features").
      setMaxCategories(maxCategories)

    // create pipeline for ETL of data
    val ETL_pipeline = new Pipeline().
      setStages(Array(assembler, labelIndexer, vectorIndexer)).
      fit(df)

    // This adds raw_features, label and features. These names match the default label and features
    // columns of the three classifiers.
    val df_clean = ETL_pipeline.transform(df)

    // model training and tuning
    import org.apache.spark.ml.tuning.ParamGridBuilder
    import org.apache.spark.ml.tuning.CrossValidator

    // Logistic Regression
    val lr = new LogisticRegression().setMaxIter(maxIter)

    val grid_lr = new ParamGridBuilder().addGrid(lr.regParam, lr_regparam).build()

    val cv_lr = new CrossValidator()
      .setEstimator(lr)
      .setEvaluator(new BinaryClassificationEvaluator)
      .setEstimatorParamMaps(grid_lr)
      .setNumFolds(2)

    val model_data_lr = cv_lr.fit(df_clean)
    val perf_metrics_lr = model_data_lr.avgMetrics

    // Gradient Boosted Trees
    val gbt = new GBTClassifier().setMaxIter(maxIter)

    val grid_gbt = new ParamGridBuilder().addGrid(gbt.maxDepth, gbt_maxdepth).addGrid(gbt.subsamplingRate, subsamplingrate).build()

    val cv_gbt = new CrossValidator()
      .setEstimator(gbt)
      .setEvaluator(new BinaryClassificationEvaluator)
      .setEstimatorParamMaps(grid_gbt)
      .setNumFolds(2)

    val model_data_gbt = cv_gbt.fit(df_clean)
    val perf_metrics_gbt = model_data_gbt.avgMetrics

    // Random Forest Classifier
    val rf = new RandomForestClassifier()

    val grid_rf = new ParamGridBuilder().addGrid(rf.numTrees, rf_numtrees).addGrid(rf.subsamplingRate, subsamplingrate).build()

    val cv_rf = new CrossValidator()
      .setEstimator(rf)
      .setEvaluator(new BinaryClassificationEvaluator)
      .setEstimatorParamMaps(grid_rf)
      .setNumFolds(2)

    val model_data_rf = cv_rf.fit(df_clean)
    val perf_metrics_rf = model_data_rf.avgMetrics

    // find best models for each type, and then find best overall model
    val max_perf = (perf_metrics_lr ++ perf_metrics_gbt ++ perf_metrics_rf).max

    // Ties keep the earliest family: logistic regression wins over gradient boosted trees, and
    // those win over random forest. The chosen value is the whole CrossValidatorModel, which Spark
    // has already refitted on all of df_clean with its best parameters.
    var fitted_model = model_data_lr
    if(max_perf == perf_metrics_lr.max){
      fitted_model = model_data_lr
    } else if(max_perf == perf_metrics_gbt.max){
      fitted_model = model_data_gbt
    } else if(max_perf == perf_metrics_rf.max){
      fitted_model = model_data_rf
    }

    // The map includes default-valued params as well as tuned ones, so the table lists every
    // parameter of the winning model.
    val model_info = fitted_model.bestModel.extractParamMap()

    // build leaderboard for all the models tested in this AutoML process
    val leaderboard = getModelPerfList(grid_lr, model_data_lr) ++ getModelPerfList(grid_gbt, model_data_gbt) ++ getModelPerfList(grid_rf, model_data_rf)

    val leaderboard_sorted = sortLeaderboard(leaderboard)

    val html_header = "<html><head><style>table{border-collapse: collapse;width: 70%}td,th,tr{border: 1px solid #dddddd;text-align:left;padding: 8px}</style></head><body>"
    val html_footer = "</body></html>"

    // produce leaderboard table to show on Alpine Canvas
    var leaderboard_html = html_header + "<table><tr><th>Model Type</th><th>Model Parameters</th><th>Model Performance</th></tr>"
    leaderboard_html = leaderboard_html + leaderboard_sorted.map(mdl_info => formatLeaderboardRow(mdl_info)).mkString("") + "</table>" + html_footer

    // produce model specification table to show on Alpine Canvas
    var model_info_html = html_header + "<table><tr><th>Model Parameter</th><th>Model Value</th></tr>"
    model_info_html = model_info_html + getModelInfoHTML(model_info) + "</table>" + html_footer

    // create HTML to have results on Alpine Canvas
    val addendum = Map(
      "leaderboard" -> leaderboard_html,
      "best_model" -> model_info_html
    )

    // write model to HDFS
    // save all the relevant pipeline steps alongside the model so that we can use it to transform and predict with
    val pipeline_model = new Pipeline().setStages(Array(assembler, labelIndexer, vectorIndexer, fitted_model)).fit(df)
    // overwrite() replaces whatever is already at tmpPath instead of failing.
    pipeline_model.write.overwrite().save(tmpPath)

    return new HdfsAutoMLModel(tmpPath, addendum)

  } // end of onExecution method

} // end of AutoML Spark Train Job class
