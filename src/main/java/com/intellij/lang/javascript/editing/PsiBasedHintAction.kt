/*
 * Base editor action that finds the PSI element just before the caret in the editor's file and
 * passes it, with the project, to runOnElement in a subclass. A missing editor, project, file or
 * element stops the action silently.
 */
package com.intellij.lang.javascript.editing

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilBase

abstract class PsiBasedHintAction(
  private val text: String
) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val psiFile = PsiUtilBase.getPsiFileInEditor(editor, project) ?: return
    // Looks one character left of the caret so an identifier that ends at the caret is found; at
    // offset zero nothing runs.
    val offset = editor.caretModel.offset - 1
    if (offset < 0) return
    val elementAtOffset = psiFile.findElementAt(offset) ?: return
    runOnElement(project, elementAtOffset)
  }

  abstract fun runOnElement(project: Project, elementAtOffset: PsiElement)

  fun getText(): String {
    return text
  }
}
