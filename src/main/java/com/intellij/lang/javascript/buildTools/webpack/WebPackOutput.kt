/*
 * Holds webpack's output path and filename, both nullable.
 */
package com.intellij.lang.javascript.buildTools.webpack

data class WebPackOutput(
  var path: String? = null,
  var filename: String? = null
)
