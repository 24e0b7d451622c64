package com.vellavio.plugins.chisquare

import com.vellavio.plugin.core.OperatorParameters

/**
 * Parameter ids that the chi-square operators share.
 */
object ChiSquareParameterKeys {
  val SignificanceLevelID = "significanceLevel"

  val UseFisherID = "useFisher"

  /**
   * Only the exact string "Yes" picks Fisher's exact test over the chi-square test.
   */
  def useFisher(params: OperatorParameters): Boolean = params.getStringValue(UseFisherID) == "Yes"
}
