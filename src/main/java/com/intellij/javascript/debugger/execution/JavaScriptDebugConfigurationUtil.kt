package com.intellij.javascript.debugger.execution

import com.intellij.ide.browsers.impl.WebBrowserServiceImpl
import com.intellij.psi.PsiElement

/**
 * Whether the configuration debugs the page of the element: its URL is the one the page is opened at.
 */
internal fun isConfigurationFromContext(configuration: JavaScriptDebugConfiguration, element: PsiElement?): Boolean {
  // A configuration with no URL, or an element with no debuggable URL, never matches.
  val uri = configuration.uri ?: return false
  val url = WebBrowserServiceImpl.getDebuggableUrl(element) ?: return false
  // Compared with the decoded form, as the configuration keeps the URL as it was typed.
  return uri == url.toDecodedForm()
}
