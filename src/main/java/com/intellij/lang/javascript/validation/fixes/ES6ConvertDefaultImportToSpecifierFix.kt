/*
 * Offers a quick fix that rewrites a default import binding into a named import specifier of the
 * same name. isAvailable gates the fix: the declaration must exist, have no parse errors, not
 * already hold a specifier with that name, and the module must export a member under that name.
 * invoke re-checks availability, then inserts the specifier and deletes the matching default
 * binding in one write action.
 */
package com.intellij.lang.javascript.validation.fixes

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.javascript.JSBundle
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSPsiElementBase
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore

class ES6ConvertDefaultImportToSpecifierFix(element: ES6ImportedBinding) : LocalQuickFixAndIntentionActionOnPsiElement(element) {
  /**
   * Read once at construction; a binding without a declared name yields the empty string, so later
   * comparisons never meet null.
   */
  val bindingName: String = StringUtil.notNullize(element.declaredName)
  override fun getText(): String = JSBundle.message("es6.change.to.named.import.fix", bindingName)

  override fun getFamilyName(): String = text

  override fun invoke(project: Project, file: PsiFile, editor: Editor?, startElement: PsiElement, endElement: PsiElement) {
    if (!isAvailable(project, file, startElement, endElement)) return
    // The non-null assertion relies on isAvailable having returned false for a binding without a
    // declaration.
    val declaration = (startElement as ES6ImportedBinding).declaration!!
    WriteAction.run<Throwable> {
      val createImportExportInfo = ES6ImportPsiUtil.CreateImportExportInfo(bindingName, ES6ImportPsiUtil.ImportExportType.SPECIFIER)
      // If insertion fails or the new specifier has no declaration, the lambda returns early, so
      // the default binding is never deleted without a replacement.
      val specifier = ES6ImportPsiUtil.insertImportSpecifier(declaration, createImportExportInfo) ?: return@run
      val specifierDeclaration = specifier.declaration ?: return@run
      // Only the first binding named bindingName is removed, in the declaration that owns the new
      // specifier.
      specifierDeclaration.importedBindings
        .asSequence()
        .filter { f: ES6ImportedBinding -> bindingName == f.declaredName }
        .firstOrNull()?.delete()
    }
  }

  override fun isAvailable(project: Project, file: PsiFile, startElement: PsiElement, endElement: PsiElement): Boolean {
    if (startElement !is ES6ImportedBinding) return false
    val declaration = startElement.declaration ?: return false
    if (PsiUtilCore.hasErrorElementChild(declaration)) return false
    return !declaration.importSpecifiers.asSequence()
      .any { e: ES6ImportSpecifier -> bindingName == e.referenceName }
           && memberWithBindingNameIsAvailableFromModule(declaration)
  }

  private fun memberWithBindingNameIsAvailableFromModule(declaration: ES6ImportDeclaration): Boolean {
    val fromClause: ES6FromClause = declaration.fromClause ?: return false
    val module = ES6PsiUtil.findExternalModule(declaration)
    if (module !is JSElement) return false
    val collection = fromClause.resolveReferencedElements()
    // True if any JSElement the from-clause resolves to has bindingName resolving to an exported
    // JSPsiElementBase; only the first resolve result per element is checked.
    return collection.asSequence().mapNotNull { obj: PsiElement? -> obj as? JSElement }
      .any { element: JSElement ->
        val results = ES6PsiUtil.resolveSymbolInModule(bindingName, declaration, element)
        val result = results.firstOrNull()
        val resolved = result?.element
        resolved is JSPsiElementBase && resolved.isExported
      }
  }
}
