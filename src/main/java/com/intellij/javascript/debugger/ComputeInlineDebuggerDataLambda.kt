package com.intellij.javascript.debugger

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback

/**
 * Reports to the callback where the value of a variable is shown inline in the editor: at the usages of the
 * declaration the element (a reference or the declaration itself) stands for, in the file.
 */
internal class ComputeInlineDebuggerDataLambda(val psiElement: PsiElement,
                                               val callback: XInlineDebuggerDataCallback,
                                               val virtualFile: VirtualFile) : Runnable {
  override fun run() {
    // This runs on a pooled thread, where reading PSI needs a read action. Everything the inner
    // runnable reads from the PSI happens inside this one action.
    ReadAction.run<RuntimeException>(JavaScriptDebuggerViewSupportComputeInlineDebuggerDataInlinedLetLambda1x1(this)::run)
  }
}
