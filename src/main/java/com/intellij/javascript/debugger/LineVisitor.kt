/*
 * Walks the PSI elements of one source line from a given offset and hands each element starting in
 * that range to the subclass through the JS visitor methods. visit must run before
 * createSourcePosition, because it sets the not-null document and position fields.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSReturnStatement
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.XSourcePosition
import kotlin.properties.Delegates
import org.jetbrains.debugger.PsiVisitors
import org.jetbrains.debugger.SourceInfo

abstract class LineVisitor : JSElementVisitor(), PsiVisitors.Visitor<Any> {
  protected var document: Document by Delegates.notNull()
    private set

  protected var position: XSourcePosition by Delegates.notNull()
    private set

  override fun visit(position: XSourcePosition, elementAtStart: PsiElement, positionOffset: Int, document: Document): Any? {
    this.document = document
    this.position = position
    val end = document.getLineEndOffset(position.line)

    // Climbs to the nearest ancestor that starts before the offset and ends after the line, or
    // stops at the file, so its children cover the whole range.
    var topmostPossibleParent = elementAtStart
    while (topmostPossibleParent != null && topmostPossibleParent !is PsiFile) {
      if (topmostPossibleParent.node.startOffset < positionOffset && topmostPossibleParent.node.textRange.endOffset > end) {
        break
      }
      topmostPossibleParent = topmostPossibleParent.parent
    }

    topmostPossibleParent?.acceptChildren(object : BaseCollector() {
      private fun process(element: PsiElement): Boolean {
        if (isStopped) {
          return false
        }

        val range = element.node.textRange
        // Elements wholly before the offset, or starting at or after the line end, are skipped
        // along with their subtrees. Elements that only overlap the offset are descended into but
        // not visited.
        if (range.endOffset <= positionOffset || range.startOffset >= end) {
          return false
        }

        if (range.startOffset >= positionOffset) {
          element.accept(this@LineVisitor)
        }
        return true
      }

      // For a return statement, the base visitElement receives the returned expression rather than
      // the statement.
      override fun visitJSReturnStatement(element: JSReturnStatement) {
        if (process(element)) {
          element.expression?.let {
            super.visitElement(it)
          }
        }
      }

      override fun visitElement(element: PsiElement) {
        if (process(element)) {
          super.visitElement(element)
        }
      }
    })
    return null
  }

  /**
   * Once set, process rejects every later element, ending the walk early.
   */
  @JvmField
  protected var isStopped = false

  protected fun createSourcePosition(element: PsiElement): SourceInfo {
    val linePosition = position
    val startOffset = element.textOffset
    // The column is the offset from the line start, so a textOffset of 108 on a line starting at
    // 100 gives column 8.
    return SourceInfo(linePosition.file, linePosition.line, startOffset - document.getLineStartOffset(linePosition.line), startOffset)
  }
}
