/*
 * Holds the parameter ids and dialog wiring for a goodness-of-fit operator with an observed and an
 * expected tabular input, plus its output schemas. Each input has its own id set, so the two
 * inputs never share parameter keys.
 */
package com.vellavio.plugins.chisquaregof

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog, TabularDatasetColumnDropdownBox}
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}
import com.vellavio.plugins.chisquare.ChiSquareSchemaUtils

object GoodnessOfFitUtil {

  case class TabularDatasetParmIdsObject(parentOp: String,
                                         catColId: String,
                                         countsColId: String)

  val observedParamIds =
    TabularDatasetParmIdsObject("observed_parent", "observed_cat", "observed_count")
  val expectedParamIds =
    TabularDatasetParmIdsObject("expected_parent", "expected_cat", "expected_count")

  val numPartitionsParamId = "numPart"

  val vectorPathAddendumKey = "vectorPath"

  /**
   * The parent dropdown is added first because both column dropdowns name paramIds.parentOp as
   * their source; the frequency column box, added last, is the one returned.
   */
  def addParentBoxAndColumnSelectors(inputName: String, paramIds: TabularDatasetParmIdsObject,
                                     operatorDialog: OperatorDialog): TabularDatasetColumnDropdownBox = {

    operatorDialog.addParentOperatorDropdownBox(
      paramIds.parentOp, inputName + " Dataset")

    operatorDialog.addTabularDatasetColumnDropdownBox(paramIds.catColId, inputName +
      " Events Column", ColumnFilter.CategoricalOnly,
      paramIds.catColId, true, Some(paramIds.parentOp))

    operatorDialog.addTabularDatasetColumnDropdownBox(
      paramIds.countsColId, inputName + " Frequency Column",
      ColumnFilter.NumericOnly, paramIds.countsColId, true,
      Some(paramIds.parentOp))
  }

  /**
   * The parameters are ignored; the schema comes only from the shared chi-square display header.
   */
  def getTabularSchema(operatorParameters: OperatorParameters): TabularSchema = {
    TabularSchema(ChiSquareSchemaUtils.DISPLAY_HEADER_CHI)
  }

  /**
   * The columns follow the order of the (key, expected, observed) tuples that calculateChiSquare
   * returns.
   */
  val vectorSchema = TabularSchema(
    Seq(
      ColumnDef("Event Name", ColumnType.String),
      ColumnDef("Expected Frequency", ColumnType.Double),
      ColumnDef("Observed Frequency", ColumnType.Double)
    )
  )
}
