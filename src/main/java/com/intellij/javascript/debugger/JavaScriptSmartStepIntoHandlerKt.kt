/*
 * Decides whether the function a smart step-into targeted is the one the debugger stopped in. In a
 * read action it checks the PSI element, its document, the top frame's position and finally the
 * script's file, and any failed check yields false.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Script

internal fun JavaScriptDebugProcess<*>.compareFunctions(expectedFunction: FunctionStepIntoVariant, topFrame: CallFrame, script: Script): Boolean {
  return ReadAction.compute<Boolean, Throwable> {
    var virtualFile: VirtualFile?
    var document: Document?
    val element = expectedFunction.element as JSQualifiedNamedElement

    if (!element.isValid) {
      return@compute false
    }

    val psiFile = element.getContainingFile()
    virtualFile = psiFile.getVirtualFile()
    if (virtualFile == null) {
      return@compute false
    }

    val project = psiFile.getProject()
    document = PsiDocumentManager.getInstance(project).getDocument(psiFile)
    if (document == null || document.lineCount <= topFrame.line) {
      return@compute false
    }

    // The frame's line and column become a document offset. There, the nearest enclosing element
    // of the expected element's class, the leaf itself included, must be that same element.
    val frameOffset = document.getLineStartOffset(topFrame.line) + topFrame.column
    if (element != PsiTreeUtil.getParentOfType(psiFile.findElementAt(frameOffset), element.javaClass, false)) {
      return@compute false
    }

    val fileForScript = findFile(script)
    if (fileForScript == null) {
      return@compute false
    }
    val node = element.node
    // The script comparison uses the line on which the function's node starts.
    val scriptFileEquals = isScriptFileEquals(script, fileForScript, virtualFile, document.getLineNumber(node.getStartOffset()))
    return@compute scriptFileEquals
  }
}
