/*
 * Carries a stored model's path and addendum as an operator input/output object.
 */
package com.vellavio.plugins.ml.automl

import com.vellavio.plugin.core.io.IOBase

/**
 * model_path must name a saved PipelineModel, since the predictor loads it directly.
 */
class HdfsAutoMLModel(val model_path: String,
                           val addendum: Map[String, AnyRef]) extends IOBase {
}
