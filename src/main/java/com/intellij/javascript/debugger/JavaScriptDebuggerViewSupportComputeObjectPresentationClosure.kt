/*
 * Renders a value string split at its first '#': the part before it as a comment, and the rest,
 * '#' included, highlighted as a CSS identifier, so "div#main" shows "div" and "#main".
 */
package com.intellij.javascript.debugger

import com.intellij.psi.css.impl.util.CssHighlighter
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.frame.presentation.XValuePresentation.XValueTextRenderer

class JavaScriptDebuggerViewSupportComputeObjectPresentationClosure internal constructor(private val string: String) : XValuePresentation() {
  override fun renderValue(renderer: XValueTextRenderer) {
    val p = string.indexOf('#', 0, false)
    // A leading '#' gives p = 0, so "#main" is shown whole as a comment.
    if (p > 0) {
      renderer.renderComment(string.substring(0, p))
      renderer.renderValue(string.substring(p), CssHighlighter.CSS_IDENT)
    }
    else {
      renderer.renderComment(string)
    }
  }
}
