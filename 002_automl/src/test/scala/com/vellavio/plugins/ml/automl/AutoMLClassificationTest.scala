/*
 * Runs the AutoML classifier trainer and predictor through OperatorHost, chained so that the
 * predictor scores the training file with the trainer's output. It checks the leaderboard order,
 * the chosen model, the saved model and every prediction. Further tests pin all scores to 0.5 for
 * a predictor that never varies and check the predictor node's output schema with and without an
 * input. The last test checks how the stage-progress Spark option reaches the job configuration.
 */
package com.vellavio.plugins.ml.automl

import java.io.File
import java.nio.file.Files

import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, TabularVisualModel}
import com.vellavio.plugin.core.{OperatorHost, OperatorInfo, OperatorParameters, OperatorStatus}
import org.junit.Assert._
import org.junit.Test

class AutoMLClassificationTest {

  @Test
  def trainsTheGridThenPredictsWithTheBestModel(): Unit = {
    val directory = Files.createTempDirectory("automl").toFile
    val modelPath = new File(directory, "model")
    // "+" splits the arguments into two operators, "@1" passes the trainer's output as the
    // predictor's second input beside the CSV, and outputDirectory belongs to the predictor alone.
    val Seq(trainer, predictor) = OperatorHost.run(Seq(
      classOf[AutoMLClassifierTrainerSignature].getName, "samples/training.csv", "automl_responseColumn=outcome",
      "automl_predictorColumns=x1,x2", "automl_tmppath=" + modelPath, "+",
      classOf[AutoMLClassifierPredictorSignature].getName, "samples/training.csv", "@1",
      "outputDirectory=" + directory))

    val tabs = trainer.visualModel.asInstanceOf[CompositeVisualModel].models.toMap
    val scores = leaderboardScores(trainer)
    assertEquals(21, scores.size)
    assertEquals(scores.sorted.reverse, scores)
    // Every family scores 1.0, and a tie keeps logistic regression, the leaderboard's first row.
    assertTrue(tabs("Best Model").asInstanceOf[HtmlVisualModel].html.contains("<td>regParam</td><td>0.0</td>"))
    assertTrue(new File(modelPath, "metadata").isDirectory)

    // 0 is the more frequent outcome, so the label indexer gives it 0.0 and 1 gets 1.0.
    val scored = predictor.visualModel.asInstanceOf[TabularVisualModel]
    assertEquals(Seq("x1", "x2", "outcome", "PRED_AUTOML"), scored.columns)
    assertEquals(40, scored.rows.size)
    scored.rows.foreach(row => assertEquals(row(2).asInstanceOf[Int].toDouble, row(3).asInstanceOf[Double], 0))
  }

  /**
   * Reads the number in the last cell of each leaderboard row; the pattern allows only digits and
   * dots, so a negative or exponent-form score would be skipped.
   */
  private def leaderboardScores(trainer: OperatorHost.Result) = "<td>([0-9.]+)</td></tr>".r.findAllMatchIn(
    trainer.visualModel.asInstanceOf[CompositeVisualModel].models.toMap.apply("Leaderboard")
      .asInstanceOf[HtmlVisualModel].html).map(_.group(1).toDouble).toSeq

  @Test
  def everyFamilyIsScoredByAreaUnderROC(): Unit = {
    // A predictor that never varies gives every model one score for all rows, whose area under ROC is 0.5.
    val training = File.createTempFile("constant", ".csv")
    Files.write(training.toPath, ("x,outcome\n" + "1,0\n" * 22 + "1,1\n" * 18).getBytes("UTF-8"))
    val Seq(trainer) = OperatorHost.run(Seq(classOf[AutoMLClassifierTrainerSignature].getName, training.getPath,
      "automl_responseColumn=outcome", "automl_predictorColumns=x", "automl_tmppath=" + training + ".model"))
    // Exactly 0.5 for all 21 also shows that the score is not accuracy, which would be 22/40 =
    // 0.55 for a model that always predicts the majority outcome 0.
    assertEquals(Seq.fill(21)(0.5), leaderboardScores(trainer))
  }

  @Test
  def predictorSchemaAddsThePredictionToItsInput(): Unit = {
    val gui = new AutoMLClassifierPredictorGUINode
    val params = new OperatorParameters(OperatorInfo("id", "predictor"), Map())
    val schemaManager = new OperatorSchemaManager
    assertEquals(OperatorStatus(false), gui.onInputOrParameterChange(Map(), params, schemaManager))
    assertEquals(None, schemaManager.outputSchema)

    val input = Seq(ColumnDef("x1", ColumnType.Double), ColumnDef("outcome", ColumnType.Int))
    // Given an input keyed "in", the schema is the input's columns followed by PRED_AUTOML as
    // Double; without one, the status is invalid and no schema is set.
    assertEquals(OperatorStatus(true), gui.onInputOrParameterChange(Map("in" -> TabularSchema(input)), params,
      schemaManager))
    assertEquals(Some(TabularSchema(input :+ ColumnDef("PRED_AUTOML", ColumnType.Double))), schemaManager.outputSchema)
  }

  @Test
  def stageProgressIsOnOnlyForTrue(): Unit = {
    val key = "alpine.spark.show.stage.progress"
    def progress(value: String) = new AutoMLClassifierTrainerRuntime().getSparkJobConfiguration(
      new OperatorParameters(OperatorInfo("id", "trainer"), Map(key -> value), Seq(key)), null)
      .additionalParameters(key)
    assertEquals("true", progress("true"))
    // The key is listed among the Spark parameters, and any value other than "true", even "yes",
    // is expected to become "false".
    assertEquals("false", progress("yes"))
  }
}
