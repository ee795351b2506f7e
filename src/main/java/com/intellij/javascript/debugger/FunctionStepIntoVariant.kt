/*
 * Offers a function called at a JavaScript call expression as a smart step-into choice, and
 * highlights the callee rather than the whole call.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.openapi.util.TextRange
import com.intellij.xdebugger.stepping.PsiBackedSmartStepIntoVariant

class FunctionStepIntoVariant(private val place: JSCallExpression, element: JSQualifiedNamedElement) : PsiBackedSmartStepIntoVariant<JSQualifiedNamedElement>(element) {
  override fun getHighlightRange(): TextRange? {
    val methodExpression = place.methodExpression ?: return null
    val reference = methodExpression as? JSReferenceExpression
    // For a.b.c() only the name element c is highlighted; any other callee expression is
    // highlighted whole, and a call with no callee gets no highlight.
    return (reference?.referenceNameElement ?: methodExpression).textRange
  }
}
