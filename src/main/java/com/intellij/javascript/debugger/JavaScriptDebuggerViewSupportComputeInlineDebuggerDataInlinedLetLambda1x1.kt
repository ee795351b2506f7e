/*
 * Reports source positions for the element held by the outer lambda to that lambda's callback. A
 * polyvariant reference is resolved first. If nothing remains, only the original element's
 * position is reported. Otherwise each usage of the resolved element in the original file is
 * reported as a SourceInfo with its line and start offset.
 */
package com.intellij.javascript.debugger

import com.intellij.codeInsight.daemon.impl.IdentifierHighlighterPass
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.xdebugger.XDebuggerUtil
import org.jetbrains.debugger.SourceInfo

internal class JavaScriptDebuggerViewSupportComputeInlineDebuggerDataInlinedLetLambda1x1(private val outer: ComputeInlineDebuggerDataLambda) : Runnable {
  override fun run() {
    var psiElement: PsiElement? = outer.psiElement
    val isPolyVariantReference = psiElement is PsiPolyVariantReference
    if (isPolyVariantReference) {
      psiElement = JSDebuggerSupportUtils.resolve(psiElement as PsiPolyVariantReference)
    }
    if (psiElement == null) {
      outer.callback.computed(XDebuggerUtil.getInstance().createPositionByElement(outer.psiElement))
      return
    }

    // Without a document for the file, nothing at all is reported.
    val document = FileDocumentManager.getInstance().getDocument(outer.virtualFile) ?: return
    // report every usage of the resolved element that lies within the document
    for (range in IdentifierHighlighterPass.getUsages(psiElement, outer.psiElement.containingFile, true)) {
      val offset = range.getStartOffset()
      // An offset equal to the text length is still accepted; larger ones are skipped.
      if (offset <= document.textLength) {
        outer.callback.computed(SourceInfo(outer.virtualFile, document.getLineNumber(offset), offset = offset))
      }
    }
  }
}
