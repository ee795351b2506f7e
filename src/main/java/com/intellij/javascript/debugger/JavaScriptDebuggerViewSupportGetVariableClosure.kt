/*
 * Walks a PSI tree for the first JavaScript parameter or variable whose name equals the given
 * source name, storing it in the shared AtomicReference. Once a match is stored, visitElement
 * stops descending, so later subtrees are skipped.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.psi.PsiElement
import java.util.concurrent.atomic.AtomicReference

class JavaScriptDebuggerViewSupportGetVariableClosure internal constructor(private val result: AtomicReference<JSVariable?>, private val variableSourceName: String) : JSElementVisitor() {
  override fun visitElement(element: PsiElement) {
    if (result.get() != null) {
      return

    }

    element.acceptChildren(this)
  }

  /**
   * A match is not descended into; a non-match is passed to the superclass visit, through which
   * the search goes on.
   */
  override fun visitJSParameter(variable: JSParameter) {
    if (variableSourceName == variable.name) {
      result.set(variable)
    }
    else {
      super.visitJSParameter(variable)
    }
  }

  override fun visitJSVariable(variable: JSVariable) {
    if (variableSourceName == variable.name) {
      result.set(variable)
    }
    else {
      super.visitJSVariable(variable)
    }
  }
}
