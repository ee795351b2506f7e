/*
 * Holds package-wide debugger values: a shared logger, a registry option name, and a test for URLs
 * whose scheme is exactly webpack.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Url

internal val LOG = Logger.getInstance(JavaScriptDebugProcess::class.java)

internal const val USE_ANY_BREAKPOINT_REGISTRY_OPTION = "js.debugger.chrome.use.any.breakpoint"

@Suppress("NOTHING_TO_INLINE")
internal inline fun hasWebpackScheme(url: Url) = url.scheme == "webpack"
