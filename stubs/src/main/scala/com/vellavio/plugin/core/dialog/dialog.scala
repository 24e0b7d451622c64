// Stand-in for the host's plug-in SDK: the dialog records each parameter that onPlacement adds, with its
// default and its limits, so that the host can check the user's values against them.
package com.vellavio.plugin.core.dialog

import com.vellavio.plugin.core.io.ColumnType

import scala.collection.mutable.ArrayBuffer

class DialogElement(val id: String, val label: String, val defaultValue: Any)

class DoubleBox(id: String, label: String, val min: Double, val max: Double, val inclusiveMin: Boolean,
                val inclusiveMax: Boolean, defaultValue: Double) extends DialogElement(id, label, defaultValue)

class StringBox(id: String, label: String, defaultValue: String, val regex: String)
  extends DialogElement(id, label, defaultValue)

/** Its value is the uuid of the input whose name the user chose. */
class ParentOperatorDropdownBox(id: String, label: String) extends DialogElement(id, label, null)

class TabularDatasetColumnDropdownBox(id: String, label: String) extends DialogElement(id, label, null)

class TabularDatasetColumnCheckboxes(id: String, label: String) extends DialogElement(id, label, Array[String]())

class ChorusFileDropdown(id: String, label: String) extends DialogElement(id, label, null)

class SparkParameterBox(id: String, label: String, defaultValue: String) extends DialogElement(id, label, defaultValue)

case class SparkParameter(name: String, label: String, defaultValue: String, isRequired: Boolean, isInvisible: Boolean)

class ColumnFilter(acceptedTypes: Set[ColumnType.TypeValue])

object ColumnFilter {
  import ColumnType._
  val All = new ColumnFilter(Set(String, Int, Long, Double, Float, DateTime))
  val NumericOnly = new ColumnFilter(Set(Int, Long, Double, Float))
  val CategoricalOnly = new ColumnFilter(Set(String))
}

class OperatorDialog {
  val elements: ArrayBuffer[DialogElement] = ArrayBuffer()

  private def add[E <: DialogElement](element: E): E = {
    elements += element
    element
  }

  def addDoubleBox(id: String, label: String, min: Double, max: Double, inclusiveMin: Boolean,
                   inclusiveMax: Boolean, defaultValue: Double): DoubleBox =
    add(new DoubleBox(id, label, min, max, inclusiveMin, inclusiveMax, defaultValue))

  def addParentOperatorDropdownBox(id: String, label: String): ParentOperatorDropdownBox =
    add(new ParentOperatorDropdownBox(id, label))

  def addTabularDatasetColumnDropdownBox(id: String, label: String, columnFilter: ColumnFilter,
                                         selectionGroupId: String, required: Boolean,
                                         parentBoxId: Option[String] = None): TabularDatasetColumnDropdownBox =
    add(new TabularDatasetColumnDropdownBox(id, label))

  def addTabularDatasetColumnCheckboxes(id: String, label: String, columnFilter: ColumnFilter,
                                        selectionGroupId: String,
                                        required: Boolean = true): TabularDatasetColumnCheckboxes =
    add(new TabularDatasetColumnCheckboxes(id, label))

  def addHdfsDirectorySelector(id: String, label: String, defaultPath: String, required: Boolean): DialogElement =
    add(new DialogElement(id, label, defaultPath))

  def addHdfsFileSelector(id: String, label: String, parentParameterId: String, showFolders: Boolean): DialogElement =
    add(new DialogElement(id, label, null))

  def addChorusFileDropdownBox(id: String, label: String, fileExtensionFilters: Set[String],
                               showFolders: Boolean): ChorusFileDropdown =
    add(new ChorusFileDropdown(id, label))

  def addStringBox(id: String, label: String, defaultValue: String, regex: String,
                   addTextFilter: Boolean = false): StringBox =
    add(new StringBox(id, label, defaultValue, regex))

  def addDropdownBox(id: String, label: String, values: Seq[String], defaultValue: String): DialogElement =
    add(new DialogElement(id, label, defaultValue))

  def addRadioButtons(id: String, label: String, values: Seq[String], defaultValue: String): DialogElement =
    add(new DialogElement(id, label, defaultValue))

  def addSparkParameter(parameter: SparkParameter): SparkParameterBox =
    add(new SparkParameterBox(parameter.name, parameter.label, parameter.defaultValue))
}
