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
    val Seq(trainer, predictor) = OperatorHost.run(Seq(
      classOf[AutoMLClassifierTrainerSignature].getName, "samples/training.csv", "automl_responseColumn=outcome",
      "automl_predictorColumns=x1,x2", "automl_tmppath=" + modelPath, "+",
      classOf[AutoMLClassifierPredictorSignature].getName, "samples/training.csv", "@1",
      "outputDirectory=" + directory))

    val tabs = trainer.visualModel.asInstanceOf[CompositeVisualModel].models.toMap
    val scores = "<td>([0-9.]+)</td></tr>".r
      .findAllMatchIn(tabs("Leaderboard").asInstanceOf[HtmlVisualModel].html).map(_.group(1).toDouble).toSeq
    assertEquals(21, scores.size)
    assertEquals(scores.sorted.reverse, scores)
    assertTrue(tabs("Best Model").asInstanceOf[HtmlVisualModel].html.contains("<td>featuresCol</td><td>features</td>"))
    assertTrue(new File(modelPath, "metadata").isDirectory)

    // 0 is the more frequent outcome, so the label indexer gives it 0.0 and 1 gets 1.0.
    val scored = predictor.visualModel.asInstanceOf[TabularVisualModel]
    assertEquals(Seq("x1", "x2", "outcome", "PRED_AUTOML"), scored.columns)
    assertEquals(40, scored.rows.size)
    scored.rows.foreach(row => assertEquals(row(2).asInstanceOf[Int].toDouble, row(3).asInstanceOf[Double], 0))
  }

  @Test
  def predictorSchemaAddsThePredictionToItsInput(): Unit = {
    val gui = new AutoMLClassifierPredictorGUINode
    val params = new OperatorParameters(OperatorInfo("id", "predictor"), Map())
    val schemaManager = new OperatorSchemaManager
    assertEquals(OperatorStatus(false), gui.onInputOrParameterChange(Map(), params, schemaManager))
    assertEquals(None, schemaManager.outputSchema)

    val input = Seq(ColumnDef("x1", ColumnType.Double), ColumnDef("outcome", ColumnType.Int))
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
    assertEquals("false", progress("yes"))
  }
}
