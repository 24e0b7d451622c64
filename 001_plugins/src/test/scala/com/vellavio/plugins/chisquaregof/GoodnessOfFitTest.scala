/*
 * Runs the goodness-of-fit operator end to end through OperatorHost on the sample observed and
 * expected CSV files, each giving events in its event column and counts in its count column. One
 * test checks the summary row, the event frequencies, the message about unmatched events and the
 * bad-data report and directories. The other checks that a run with overwrite=false stops at an
 * existing output directory and leaves it empty.
 */
package com.vellavio.plugins.chisquaregof

import java.io.File
import java.nio.file.Files

import com.vellavio.plugin.core.OperatorHost
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, TabularVisualModel}
import org.apache.spark.sql.AnalysisException
import org.junit.Assert._
import org.junit.Test

class GoodnessOfFitTest {

  /**
   * The inputs are named observed and expected after their file names, which is what the parent
   * dropdown values match. head takes the single operator's result, and settings come last, so
   * they override the fixed assignments.
   */
  private def run(outputDirectory: File, settings: String*) = OperatorHost.run(Seq(
    classOf[GoodnessOfFitSignature].getName, "samples/observed.csv", "samples/expected.csv",
    "observed_parent=observed", "observed_cat=event", "observed_count=count",
    "expected_parent=expected", "expected_cat=event", "expected_count=count",
    "outputDirectory=" + outputDirectory) ++ settings).head

  @Test
  def testsTheCountsOfTheEventsInBoth(): Unit = {
    val outputDirectory = Files.createTempDirectory("gof").toFile
    val result = run(outputDirectory, "nullDataReport=WriteAll")
    val tabs = result.visualModel.asInstanceOf[CompositeVisualModel].models.toMap

    // Event d is only observed and c's count is null, so a and b remain: expected 30 and 70 give 0.3 and 0.7,
    // observed 20 and 30 give 0.4 and 0.6. On the counts, 20 and 30 against 15 and 35, the statistic is
    // 5²/15 + 5²/35 = 50/21, with one degree of freedom, whose p-value is erfc(sqrt(25/21)) = 0.1228.
    val Seq(summary) = tabs("Output").asInstanceOf[TabularVisualModel].rows
    assertEquals(Seq("Goodness of Fit", 1), summary.take(2))
    assertEquals(50.0 / 21, summary(2).asInstanceOf[Double], 1e-9)
    assertEquals(0.12282264810139255, summary(3).asInstanceOf[Double], 1e-9)
    assertEquals("No", summary(4))

    assertTrue(new File(outputDirectory, "output_vectorPath").isDirectory)
    assertEquals(Set(Seq("a", 0.3, 0.4), Seq("b", 0.7, 0.6)),
      tabs("Event Frequencies").asInstanceOf[TabularVisualModel].rows.toSet)

    assertTrue(result.messages.exists(_.contains("not present in the expected dataset")))
    assertTrue(result.messages.contains("d\n"))

    val report = tabs("Summary").asInstanceOf[HtmlVisualModel].html
    // Observed has 4 rows and keeps 3 once the row with a null count is dropped; the report is
    // passed as the assertion's message so that a failure shows it whole.
    assertTrue(report, report.contains("<b>observed</b>Input data size: 4 rows. Output data size: 3 rows. 1 rows"))
    assertTrue(new File(outputDirectory, "output_badData_observed").isDirectory)
    assertFalse(new File(outputDirectory, "output_badData_expected").exists)
  }

  @Test
  def summaryFollowsOverwriteSetToFalse(): Unit = {
    val outputDirectory = Files.createTempDirectory("gof").toFile
    val earlier = new File(outputDirectory, "output")
    earlier.mkdir()
    try {
      // fail throws an AssertionError, which the AnalysisException case does not catch, so a run
      // that overwrites the directory fails the test.
      run(outputDirectory, "overwrite=false")
      fail("an earlier summary was overwritten")
    } catch {
      case _: AnalysisException => assertTrue(earlier.list.isEmpty)
    }
  }
}
