/*
 * Offers a quick fix that turns a named import specifier into a default import binding when the
 * specifier names the module's default export. isAvailable and invoke share the checks: no default
 * binding yet, exactly one default export resolved, and that export has a name. invoke then
 * inserts a default binding with that name in a write action and deletes the specifier that
 * referred to it.
 */
package com.intellij.lang.javascript.validation.fixes

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier
import com.intellij.lang.ecmascript6.psi.JSExportAssignment
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.javascript.JSBundle
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore

class ES6ConvertSpecifierToDefaultFix(element: ES6ImportSpecifier) : LocalQuickFixAndIntentionActionOnPsiElement(element) {
  private val specifierName: String = StringUtil.notNullize(element.name)

  override fun invoke(project: Project, file: PsiFile, editor: Editor?, startElement: PsiElement, endElement: PsiElement) {
    val specifier = startElement as? ES6ImportSpecifier ?: return
    val declaration = specifier.declaration ?: return
    if (declaration.importedBindings.isNotEmpty()) return
    val element = findDefaultExportElement(declaration) ?: return
    val defaultElementName = getDefaultElementName(element)
    defaultElementName ?: return
    // An empty name is rejected along with null, so no nameless binding is inserted.
    if (StringUtil.isEmpty(defaultElementName)) return
    WriteAction.run<Throwable> {
      // If insertBinding returns null nothing is removed; otherwise only the first specifier whose
      // referenceName equals the default name is deleted from the binding's declaration.
      ES6ImportPsiUtil.insertBinding(declaration, defaultElementName)?.declaration?.let { importDeclaration ->
        importDeclaration.importSpecifiers
          .firstOrNull { f: ES6ImportSpecifier -> defaultElementName == f.referenceName }
          ?.delete()
      }
    }
  }

  override fun getText(): String = JSBundle.message("es6.change.to.default.fix", specifierName)

  override fun getFamilyName(): String = text

  override fun isAvailable(project: Project, file: PsiFile, startElement: PsiElement, endElement: PsiElement): Boolean {
    val specifier = startElement as? ES6ImportSpecifier ?: return false
    val declaration = specifier.declaration ?: return false
    if (declaration.importedBindings.isNotEmpty()) return false
    if (PsiUtilCore.hasErrorElementChild(declaration)) return false
    val element = findDefaultExportElement(declaration) ?: return false
    val defaultElementName: String = getDefaultElementName(element) ?: return false
    // For example, import { foo } qualifies only when the module's default export is named foo.
    return StringUtil.equals(specifier.referenceName, defaultElementName)
  }

  private fun getDefaultElementName(element: JSElement): String? {
    // An export assignment takes its name from its stub-safe element, which can be null; other
    // elements report their own name.
    return if (element is JSExportAssignment) element.getStubSafeElement()?.name else element.name
  }

  private fun findDefaultExportElement(declaration: ES6ImportDeclaration): JSElement? {
    val results = ES6PsiUtil.resolveDefaultExport(declaration)
    // Zero or several default-export candidates give null, which disables the fix.
    if (results.size != 1) return null
    return results.first() as? JSElement
  }
}
