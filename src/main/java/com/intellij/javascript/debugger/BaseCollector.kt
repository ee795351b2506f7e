package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.psi.PsiElement

/**
 * Visits the elements below the one it is accepted by, depth first, but not the bodies of the functions and classes
 * declared there: their code doesn't run where the visited code does, and their names are scoped to them.
 */
open class BaseCollector : JSElementVisitor() {
  /**
   * Every other element is descended into; a subclass that overrides a visit method must call
   * acceptChildren itself to go below that element.
   */
  override fun visitElement(element: PsiElement) {
    element.acceptChildren(this)
  }

  /**
   * Left empty, so the function's body and its parameters are not visited.
   */
  override fun visitJSFunctionDeclaration(node: JSFunction) {
  }

  override fun visitJSFunctionExpression(node: JSFunctionExpression) {
  }

  override fun visitJSClass(node: JSClass<*>) {
  }
}
