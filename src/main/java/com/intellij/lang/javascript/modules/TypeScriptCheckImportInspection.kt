/*
 * Sets up the import check for TypeScript: it creates a TypeScriptCheckImportVisitor for each
 * inspected file and gives it helpers for the text range of a module name and for whether a
 * tsconfig's module resolution is acceptable. The visitor is told whether the file is TypeScript
 * and served by the language-service checker.
 */
package com.intellij.lang.javascript.modules

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.JSBundle
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

class TypeScriptCheckImportInspection : ES6CheckImportInspection() {
  override fun getDisplayName(): String {
    return JSBundle.message("javascript.validate.imports.name")
  }

  override fun getDefaultLevel(): HighlightDisplayLevel {
    return HighlightDisplayLevel.ERROR
  }

  override fun createVisitor(holder: ProblemsHolder, session: LocalInspectionToolSession): PsiElementVisitor {
    val file = holder.file
    // True only when the file is detected as TypeScript and its checker provider is the
    // language-service one; otherwise the visitor receives false.
    val isServiceEnabled =
      isFileAcceptable(file)
      &&
      TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file) is TypeScriptLanguageServiceAnnotatorCheckerProvider

    return TypeScriptCheckImportVisitor(this, holder, isServiceEnabled)
  }

  internal fun getRangeForError(psiElementForError: PsiElement, moduleName: String): TextRange {
    // Example: for element text `import "foo"` and module name foo, indexOf returns 8, giving the
    // range 8..11.
    val indexOfModuleName = StringUtil.indexOf(psiElementForError.text, moduleName)
    return TextRange(indexOfModuleName, indexOfModuleName + moduleName.length)
  }

  private fun isFileAcceptable(file: PsiFile): Boolean {
    return DialectDetector.isTypeScript(file)
  }

  internal fun checkConfigIsAcceptable(tsConfig: TypeScriptConfig?): Boolean {
    // A missing config counts as acceptable, and only classic module resolution is rejected.
    if (tsConfig == null) {
      return true
    }

    return tsConfig.effectiveResolution != TypeScriptConfig.ModuleResolution.CLASSIC
  }
}
