// Stand-in for the host program that loads the plug-ins. From a signature it creates the operator's GUI
// node and runtime, places it, applies the user's values over the dialog's defaults, asks for its status
// and output schema, runs its job on Spark in local mode and prints what its visualization returns.
//
// Arguments: <signature class> <input>... [paramId=value]..., several operators chained by "+". An input is
// a CSV file with a header row, or @N, the output of operator N of the same run.
package com.vellavio.plugin.core

import java.io.{File, PrintStream}
import java.util.UUID

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog._
import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.io.{HdfsTabularDataset, IOList, OperatorSchemaManager, TSVAttributes}
import com.vellavio.plugin.core.spark.{SparkIOTypedPluginJob, SparkRuntimeWithIOTypedJob}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.visualization._
import org.apache.spark.sql.SparkSession

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

object OperatorHost {

  case class Result(metadata: OperatorMetadata, output: Any, visualModel: VisualModel, messages: Seq[String])

  def main(args: Array[String]): Unit = {
    try run(args) catch {
      case e: IllegalArgumentException =>
        System.err.println(e.getMessage)
        sys.exit(1)
    }
    SparkSession.builder.getOrCreate().stop()
  }

  def run(args: Seq[String], out: PrintStream = System.out): Seq[Result] = {
    val spark = SparkSession.builder.master("local[2]").appName("OperatorHost")
      .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2").getOrCreate()
    def operators(rest: List[String]): List[List[String]] = rest.span(_ != "+") match {
      case (operator, Nil) => List(operator)
      case (operator, _ :: next) => operator :: operators(next)
    }
    operators(args.toList).foldLeft(Vector[Result]())((done, operator) => done :+ runOperator(spark, operator, done, out))
  }

  private def refuse(message: String): Nothing = throw new IllegalArgumentException(message)

  private def runOperator(spark: SparkSession, args: List[String], done: Seq[Result], out: PrintStream): Result = {
    val signature = Class.forName(args.head).getDeclaredConstructor().newInstance().asInstanceOf[OperatorSignature[_, _]]
    val metadata = signature.getMetadata()
    out.println("== " + metadata.className)
    val sparkUtils = new SparkRuntimeUtils(spark.sparkContext)
    val (assignments, inputArgs) = args.tail.partition(_.contains("="))
    val inputs: Seq[(OperatorInfo, Any)] = inputArgs.map { input =>
      if (input.startsWith("@")) {
        val result = Try(done(input.tail.toInt - 1)).getOrElse(refuse(s"$input: no such operator before this one"))
        (OperatorInfo(UUID.randomUUID.toString, result.metadata.className), result.output)
      } else {
        val schema = sparkUtils.convertSparkSQLSchemaToTabularSchema(
          spark.read.option("header", "true").option("inferSchema", "true").csv(input).schema)
        (OperatorInfo(UUID.randomUUID.toString, new File(input).getName.replaceAll("\\.[^.]*$", "")),
          HdfsDelimitedTabularDatasetDefault(input, schema, TSVAttributes(',', containsHeader = true), Map()))
      }
    }

    val gui = TypeArguments.create[OperatorGUINode[Any, Any]](signature, 0)
    val dialog = new OperatorDialog
    val schemaManager = new OperatorSchemaManager
    gui.onPlacement(dialog, new OperatorDataSourceManager, schemaManager)
    val defaults = dialog.elements.map(element => element.id -> (element.defaultValue match {
      case path: String => path.replace("@default_tmp_dir", System.getProperty("java.io.tmpdir") + "/vellavio")
        .replace("@user_id", System.getProperty("user.name")).replace("@flow_name", "flow")
      case other => other
    }))
    val values = defaults.toMap ++ assignments.map { assignment =>
      val (id, text) = assignment.splitAt(assignment.indexOf('='))
      id -> value(dialog.elements.find(_.id == id).getOrElse(refuse(s"$id is not a parameter of ${metadata.className}")),
        text.tail, inputs.map(_._1))
    }
    val parameters = new OperatorParameters(OperatorInfo(UUID.randomUUID.toString, metadata.className), values,
      dialog.elements.collect { case box: SparkParameterBox => box.id })
    defaults.foreach { case (id, _) => out.println(s"$id = ${show(values(id))}") }

    val inputSchemas = inputs.collect { case (info, dataset: HdfsTabularDataset) => info.uuid -> dataset.tabularSchema }
    val status = gui.inputOrParameterChanged(inputSchemas.toMap, parameters, schemaManager)
    out.println("status: " + (if (status.isValid) "valid" else "invalid"))
    schemaManager.outputSchema.foreach(schema => out.println("output schema: " +
      schema.getDefinedColumns.map(column => column.columnName + " " + column.columnType.name).mkString(", ")))

    val input = inputs match {
      case Seq((_, one)) => one
      case all if all.forall(_._2.isInstanceOf[HdfsTabularDataset]) => IOList(all.map(_._2), all.map(_._1))
      case Seq((_, first), (_, second)) => io.Tuple2(first, second)
    }
    val messages = ArrayBuffer[String]()
    val listener = new OperatorListener {
      def notifyMessage(message: String): Unit = { messages += message; out.println("message: " + message) }
      def notifyError(error: String): Unit = { messages += error; out.println("error: " + error) }
    }
    val runtime = TypeArguments.create[SparkRuntimeWithIOTypedJob[SparkIOTypedPluginJob[Any, Any], Any, Any]](signature, 1)
    val output = runtime.onExecution(spark, input, parameters, listener)
    val visualModel = gui.onOutputVisualization(parameters, output, new VisualModelFactory(sparkUtils))
    out.println(render(visualModel))
    Result(metadata, output, visualModel, messages)
  }

  /** The value of a parameter from its text, refused where the dialog's limits do not allow it. */
  private def value(element: DialogElement, text: String, sources: Seq[OperatorInfo]): Any = element match {
    case box: DoubleBox =>
      val number = Try(text.toDouble).getOrElse(refuse(s"${box.id}: $text is not a number"))
      if (number < box.min || number > box.max || (number == box.min && !box.inclusiveMin) ||
        (number == box.max && !box.inclusiveMax)) refuse(s"${box.id}: $text is outside ${box.min} to ${box.max}")
      number
    case box: StringBox =>
      if (!text.matches(box.regex)) refuse(s"${box.id}: $text does not match ${box.regex}")
      text
    case _: TabularDatasetColumnCheckboxes => text.split(",")
    case _: ChorusFileDropdown => new ChorusFile(new File(text))
    case box: ParentOperatorDropdownBox =>
      sources.find(_.name == text).getOrElse(refuse(s"${box.id}: no input named $text")).uuid
    case _ => text
  }

  private def show(value: Any): String = value match {
    case names: Array[String] => names.mkString(",")
    case file: ChorusFile => file.file.getPath
    case other => String.valueOf(other)
  }

  def render(model: VisualModel): String = model match {
    case composite: CompositeVisualModel =>
      composite.models.map { case (name, tab) => s"[$name]\n" + render(tab) }.mkString("\n")
    case TabularVisualModel(columns, rows) => (columns +: rows.map(_.map(String.valueOf))).map(_.mkString("\t")).mkString("\n")
    case TextVisualModel(text) => text
    case HtmlVisualModel(html) => html
  }
}
