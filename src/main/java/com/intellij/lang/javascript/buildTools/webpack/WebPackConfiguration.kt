/*
 * Holds the persisted webpack config path; null means no explicit path is set.
 */
package com.intellij.lang.javascript.buildTools.webpack

class WebPackConfiguration(var path: String? = null)
