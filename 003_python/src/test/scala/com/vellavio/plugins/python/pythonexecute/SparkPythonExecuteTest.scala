/*
 * Runs the Spark Python-execute operator through OperatorHost, which feeds chosen columns to a
 * script and reads its printed output back as named, typed columns. The tests cover a script given
 * by path and one taken from a Chorus file and copied into the output directory. They also cover a
 * round trip of CSV quoting and nulls, and the output schema the GUI node builds from the
 * parameters alone.
 */
package com.vellavio.plugins.python.pythonexecute

import java.io.File
import java.nio.file.{Files, Paths}

import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, TabularVisualModel, TextVisualModel}
import com.vellavio.plugin.core.{OperatorHost, OperatorInfo, OperatorParameters}
import org.junit.Assert._
import org.junit.Test

class SparkPythonExecuteTest {

  private val script = new String(Files.readAllBytes(Paths.get("samples/script.py")), "UTF-8")

  /** The script prints x+y and x//y for each row, and "n/a", which no Int parses, where y is 0. */
  private def run(directory: File, settings: String*) = {
    // The columns go to the script as y then x, in inputColId order, and both outputs are typed
    // Int; every script source must give the same three rows, and the helper returns the Python
    // Script tab's text.
    val result = OperatorHost.run(Seq(classOf[SparkPythonExecuteSignature].getName, "samples/input.csv",
      "inputColId=y,x", "outputNamesID=total,ratio", "outputType=Int", "outputDirectory=" + directory) ++ settings).head
    val tabs = result.visualModel.asInstanceOf[CompositeVisualModel].models.toMap
    val dataset = tabs("Dataset").asInstanceOf[TabularVisualModel]
    assertEquals(Seq("total", "ratio"), dataset.columns)
    // The "n/a" printed where y is 0 does not parse as Int, so that row's ratio comes back as null
    // beside a total of 7.
    assertEquals(Set(Seq(9, 2), Seq(7, null), Seq(11, 4)), dataset.rows.toSet)
    tabs("Python Script").asInstanceOf[TextVisualModel].text
  }

  @Test
  def runsAScriptFromAPath(): Unit = {
    val text = run(Files.createTempDirectory("python").toFile, "path=samples/script.py")
    assertEquals("Python Script from: samples/script.py\n" + script, text)
  }

  @Test
  def runsAScriptChosenFromChorusOnOnePartition(): Unit = {
    val directory = Files.createTempDirectory("python").toFile
    // path names a file that does not exist, so a passing run shows the script was read from
    // chorus_path.
    val text = run(directory, "path=missing.py", "chorus_path=samples/script.py", "coID=Yes")
    val copy = new File(directory, "spark_python.script.py")
    assertEquals(script, new String(Files.readAllBytes(copy.toPath), "UTF-8"))
    assertEquals(s"Python Script Copied from Chorus File to HDFS location: $copy\n" + script, text)
  }

  @Test
  def linesGoBothWaysAsCsv(): Unit = {
    // The script echoes its lines, so the output holds the input: a null goes out as an empty field, and the
    // comma in "cy, jr" is kept inside its quotes.
    val directory = Files.createTempDirectory("python").toFile
    val (input, echo) = (new File(directory, "input.csv"), new File(directory, "echo.py"))
    Files.write(input.toPath, "name,y\nann,3\n\"cy, jr\",2\ndee,\n".getBytes("UTF-8"))
    Files.write(echo.toPath, "import sys\nfor line in sys.stdin:\n    sys.stdout.write(line)\n".getBytes("UTF-8"))
    // outputType=String keeps "3" and "2" as text, and dee's empty field comes back as null rather
    // than an empty string.
    val result = OperatorHost.run(Seq(classOf[SparkPythonExecuteSignature].getName, input.getPath, "path=" + echo,
      "inputColId=name,y", "outputNamesID=name,y", "outputType=String", "outputDirectory=" + directory)).head
    val tabs = result.visualModel.asInstanceOf[CompositeVisualModel].models.toMap
    assertEquals(Set(Seq("ann", "3"), Seq("cy, jr", "2"), Seq("dee", null)),
      tabs("Dataset").asInstanceOf[TabularVisualModel].rows.toSet)
  }

  @Test
  def outputSchemaHasTheNamedColumnsOfTheChosenType(): Unit = {
    val params = new OperatorParameters(OperatorInfo("id", "python"),
      Map(PythonExecuteUtils.outputColNamesParamID -> "a,b", "outputType" -> "Double"))
    assertEquals(Seq(ColumnDef("a", ColumnType.Double), ColumnDef("b", ColumnType.Double)),
      new SparkPythonExecuteGUI().defineOutputSchemaColumns(TabularSchema(Nil), params))
  }
}
