/*
 * Turns an error message and its quick fixes into a problem on the element the import error
 * belongs to, highlighting only the module name inside that element. Info-only reports are
 * downgraded to INFORMATION before the visitor decides whether to suppress them.
 */
package com.intellij.lang.javascript.modules

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

internal class ProblemsReporter(private val visitor: TypeScriptCheckImportVisitor,
                                private val psiElementForError: PsiElement,
                                private val moduleName: String,
                                private val infoOnly: Boolean) : NpmUsedModulesInstalledInspection.Reporter {
  override fun reportError(text: String, fixes: List<LocalQuickFix>) {
    // The range is relative to the element's own text and covers the first occurrence of the
    // module name there.
    val range: TextRange = visitor.inspection.getRangeForError(psiElementForError, moduleName)
    val problemHighlightType: ProblemHighlightType =
      if (infoOnly) ProblemHighlightType.INFORMATION else visitor.getProblemHighlightType()
    if (visitor.shouldIgnoreErrors(problemHighlightType)) return

    val holder = visitor.holder
    holder.registerProblem(psiElementForError,
                           text,
                           problemHighlightType,
                           range,
                           *fixes.toTypedArray())
  }
}
