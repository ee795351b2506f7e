package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSStatement
import com.intellij.lang.javascript.psi.JSThisExpression
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

/**
 * Collects what the variables view of a frame needs from the function (or file) the frame is in: the variables
 * declared after the position (the VM has them, but they aren't set yet, so they are hidden) and the qualified
 * expressions of the statement at the position (their values are shown with the variables, "this.name" or
 * "options.url"). The names met on the way are given to the name mapper, which learns their generated names.
 *
 * @param host    the function the position is in, or its file
 * @param element the element at the position
 */
internal class VariablesAndExpressionsCollector(private val positionOffset: Int,
                                                host: PsiElement,
                                                private val nameMapper: NameMapper?,
                                                element: PsiElement) : BaseCollector() {
  val variableDeclaredAfter: MutableSet<String> = HashSet()
  val expressions: MutableSet<String> = LinkedHashSet()

  /**
   * A statement that is not inside the host gives no expressions. The element itself may be the
   * statement.
   */
  private val statement: JSStatement? = PsiTreeUtil.getParentOfType(element, JSStatement::class.java, false)?.takeIf {
    PsiTreeUtil.isAncestor(host, it, false)
  }

  override fun visitJSVariable(node: JSVariable) {
    val name = node.name
    // Strictly after: a variable whose text offset is the position itself stays visible.
    if (name != null && node.textOffset > positionOffset) {
      variableDeclaredAfter.add(name)
    }
    // Every variable is mapped, whether declared before or after, so the mapper learns all the
    // names of the host.
    nameMapper?.map(node)
    super.visitJSVariable(node)
  }

  override fun visitJSReferenceExpression(node: JSReferenceExpression) {
    // Only unqualified names are mapped. The qualifier of a qualified reference is visited as a
    // child and mapped there.
    if (node.qualifier == null) {
      nameMapper?.map(node)
    }
    else if (statement != null && isWholeExpression(node) && PsiTreeUtil.isAncestor(statement, node, false)) {
      // The expressions keep the order they are first met in, with duplicates dropped.
      expressions.add(node.text)
    }
    super.visitJSReferenceExpression(node)
  }

  override fun visitJSThisExpression(node: JSThisExpression) {
    // Mapped like a name, so a renamed "this" in the generated code is shown as "this".
    nameMapper?.map(node)
  }

  /**
   * Not a part of a longer qualified name, and not the function of a call (a call could change the state of the VM).
   */
  private fun isWholeExpression(node: JSReferenceExpression): Boolean {
    val parent = node.parent
    return parent !is JSReferenceExpression && !(parent is JSCallExpression && parent.methodExpression == node)
  }
}
