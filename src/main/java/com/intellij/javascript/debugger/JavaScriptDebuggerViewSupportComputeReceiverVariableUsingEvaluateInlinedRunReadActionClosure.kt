/*
 * Maps the paused frame's line and column to an offset in the file's document and finds the
 * element there and its lexical scope. Only when that scope is an arrow function does it evaluate
 * "this" in the frame. Success and failure go to two lambda classes that receive the node. In
 * every other case, and on any exception, it returns null.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.frame.XCompositeNode
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.VariableContext

class JavaScriptDebuggerViewSupportComputeReceiverVariableUsingEvaluateInlinedRunReadActionClosure<T>(private val support: JavaScriptDebuggerViewSupport,
                                                                                                     private val file: VirtualFile,
                                                                                                     private val callFrame: CallFrame,
                                                                                                     private val node: XCompositeNode,
                                                                                                     private val context: VariableContext) : Computable<T> {
  override fun compute() : T? {
    val project = support.debugProcess.session.project
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    try {
      // A missing document (the !! throws) or a line outside the document lands in the catch below
      // and yields null.
      val document = PsiDocumentManager.getInstance(project).getDocument(psiFile)!!
      // For example, column 4 on a line starting at offset 120 gives offset 124.
      val offset = document.getLineStartOffset(callFrame.line) + callFrame.column
      var element = psiFile.findElementAt(offset) ?: return null

      // arrow functions have no own receiver, so evaluate "this" in the frame
      val executionScope = JSUseScopeProvider.getLexicalScopeOrFile(element)
      if (executionScope is JSFunctionExpression && executionScope.isArrowFunction()) {
        @Suppress("UNCHECKED_CAST")
        return callFrame.evaluateContext.evaluate("this")
          .onSuccess(JavaScriptDebuggerViewSupportComputeReceiverVariableUsingEvaluateInlinedRunReadActionLambda1x1(node, node, this))
          .onError(JavaScriptDebuggerViewSupportComputeReceiverVariableUsingEvaluateInlinedRunReadActionLambda1x2(node, node, this)) as T
      }
    }
    catch (e: Exception) {
    }
    return null
  }
}
