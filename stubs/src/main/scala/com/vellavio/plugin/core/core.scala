// Stand-in for the host's plug-in SDK (the host program is not to be had): the core types that the
// operators extend and call, with only the members that they use.
package com.vellavio.plugin.core

import java.io.File
import java.lang.reflect.ParameterizedType
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.{HdfsTabularDataset, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.visualization.{TextVisualModel, VisualModel, VisualModelFactory}

trait OperatorListener {
  def notifyMessage(message: String): Unit
  def notifyError(error: String): Unit
}

case class OperatorInfo(uuid: String, name: String)

/**
 * A file of the Chorus workspace, which is a local folder here. Its name leaves out the extension.
 */
class ChorusFile(val file: File) {
  def name: String = file.getName.replaceAll("\\.[^.]*$", "")
  def text: String = new String(Files.readAllBytes(file.toPath), UTF_8)
}

/**
 * The values set over the dialog's defaults. sparkParameterIds are the advanced Spark options among them.
 */
class OperatorParameters(val operatorInfo: OperatorInfo, values: Map[String, Any],
                         sparkParameterIds: Seq[String] = Nil) {
  def getValue(id: String): Any = values.getOrElse(id, null)
  def getStringValue(id: String): String = Option(getValue(id)).map(_.toString).orNull
  def getDoubleValue(id: String): Double = getStringValue(id).toDouble
  def getTabularDatasetSelectedColumnName(id: String): String = getStringValue(id)
  def getTabularDatasetSelectedColumnNames(id: String): Array[String] = getValue(id).asInstanceOf[Array[String]]
  def getChorusFile(id: String): Option[ChorusFile] = Option(getValue(id)).collect { case file: ChorusFile => file }
  def getAdvancedSparkParameters(): Map[String, String] = sparkParameterIds.map(id => id -> getStringValue(id)).toMap
  def getAdvancedSparkParameters(key: String): String = getAdvancedSparkParameters()(key)
}

abstract class OperatorSignature[G, R] {
  def getMetadata(): OperatorMetadata
}

case class OperatorMetadata(className: String,
                            category: String,
                            authorOption: Option[String],
                            version: Int,
                            iconNameOption: Option[String],
                            helpURLOption: Option[String],
                            shortDescriptionOption: Option[String],
                            deprecated: Boolean = false)

object OperatorCategories {
  val PREDICTOR = "Predictor"
}

case class OperatorStatus(isValid: Boolean)

abstract class OperatorGUINode[I, O] {
  def onPlacement(operatorDialog: OperatorDialog,
                  operatorDataSourceManager: OperatorDataSourceManager,
                  operatorSchemaManager: OperatorSchemaManager): Unit

  protected def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                         params: OperatorParameters,
                                         operatorSchemaManager: OperatorSchemaManager): OperatorStatus =
    OperatorStatus(true)

  def onOutputVisualization(params: OperatorParameters, output: O, visualFactory: VisualModelFactory): VisualModel =
    output match {
      case dataset: HdfsTabularDataset => visualFactory.createTabularDatasetVisualization(dataset)
      case other => new TextVisualModel(other.toString)
    }

  /** The host's way in to the protected onInputOrParameterChange. */
  private[core] def inputOrParameterChanged(inputSchemas: Map[String, TabularSchema], params: OperatorParameters,
                                            operatorSchemaManager: OperatorSchemaManager): OperatorStatus =
    onInputOrParameterChange(inputSchemas, params, operatorSchemaManager)
}

/**
 * The classes that a signature or a runtime names as its type arguments, which the host creates.
 */
private[core] object TypeArguments {
  def create[T](of: AnyRef, index: Int): T = of.getClass.getGenericSuperclass.asInstanceOf[ParameterizedType]
    .getActualTypeArguments()(index).asInstanceOf[Class[_]].getDeclaredConstructor().newInstance().asInstanceOf[T]
}
