/*
 * Reads the registered JavaScript debug engines from an extension point and returns the first one
 * whose browser name or id matches the given string, ignoring case, and whose extension
 * requirement equals the flag; engines without a browser never match.
 */
package com.intellij.javascript.debugger

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.extensions.ExtensionPointName

private val EXTENSION_POINT = ExtensionPointName.create<JavaScriptDebugEngine>("JavaScriptDebugger.engine")

val engines: Array<JavaScriptDebugEngine>
  get() = EXTENSION_POINT.extensions

@JvmOverloads
fun findByBrowserIdOrNameOrEngineId(browserIdOrNameOrEngineId: String, useExtension: Boolean = true): JavaScriptDebugEngine? {
  for (engine in engines) {
    // With the default useExtension of true, only engines requiring an extension can be returned;
    // null means none matched.
    if (engine.checkByBrowserIdOrName(browserIdOrNameOrEngineId) && engine.requiresExtension == useExtension) {
      return engine
    }
  }
  return null
}

private fun JavaScriptDebugEngine.checkByBrowserIdOrName(browserIdOrName: String): Boolean {
  val browser: WebBrowser? = browser
  return browser != null &&
         (browser.name.equals(browserIdOrName, true) || browser.id.toString().equals(browserIdOrName, true))
}
