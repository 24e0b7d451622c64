// Stand-in for the host's plug-in SDK: the data source manager that the host hands to onPlacement.
// No operator calls it, so it holds nothing.
package com.vellavio.plugin.core.datasource

class OperatorDataSourceManager
