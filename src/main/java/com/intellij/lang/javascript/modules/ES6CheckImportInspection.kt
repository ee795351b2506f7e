/*
 * Reports ES6 default imports and named import/export specifiers that do not resolve to anything
 * in the module they name, each with a quick fix. The visitor built in createVisitor sends each
 * binding or specifier in an ES6 dialect to the matching Impl method. Both Impl methods end in
 * registerProblem on the shared ProblemsHolder, with fixes chosen by getFixes. The Impl methods
 * are internal and take a highlight type with a default, so other code in the module can run the
 * same checks with a different highlight type.
 */
package com.intellij.lang.javascript.modules

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.JSBundle
import com.intellij.lang.javascript.JSStringUtil
import com.intellij.lang.javascript.frameworks.flow.validation.FlowJSAnnotatorCheckerProvider
import com.intellij.lang.javascript.inspections.JSInspection
import com.intellij.lang.javascript.intentions.ES6AddExportModifierIntention
import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSNamedElement
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.validation.JSReferenceChecker
import com.intellij.lang.javascript.validation.fixes.ES6ConvertDefaultImportToSpecifierFix
import com.intellij.lang.javascript.validation.fixes.ES6ConvertSpecifierToDefaultFix
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.util.containers.ContainerUtil

open class ES6CheckImportInspection : JSInspection() {
  override fun createVisitor(holder: ProblemsHolder, session: LocalInspectionToolSession): PsiElementVisitor {
    // When the Flow checker service is active for the file, a visitor that does nothing is
    // returned, so this inspection reports no problems in that file.
    if (FlowJSAnnotatorCheckerProvider.isServiceActive(holder.file)) {
      return JSElementVisitor.NOP_ELEMENT_VISITOR
    }

    return object : JSElementVisitor() {
      override fun visitES6ImportedBinding(importedBinding: ES6ImportedBinding) {
        if (!DialectDetector.isES6(importedBinding)) return
        visitES6ImportedBindingImpl(importedBinding, holder)
      }

      override fun visitES6ImportExportSpecifier(specifier: ES6ImportExportSpecifier) {
        if (!DialectDetector.isES6(specifier)) return
        visitSpecifierImpl(holder, specifier)
      }
    }
  }

  override fun getDefaultLevel(): HighlightDisplayLevel {
    return HighlightDisplayLevel.WEAK_WARNING
  }

  /**
   * Reports a default import only when three things hold: the binding resolves to nothing, its
   * declaration has a from clause, and that clause resolves to exactly one file whose module
   * status is ES6.
   */
  internal fun visitES6ImportedBindingImpl(importedBinding: ES6ImportedBinding,
                                            holder: ProblemsHolder,
                                            problemHighlightType: ProblemHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING) {
    // Namespace imports (`import * as ns`) bind the whole module, so they are never checked for a
    // missing default export.
    if (importedBinding.isNamespaceImport) return
    val parent = importedBinding.declaration
    if (parent != null) {
      val referencedElements = importedBinding.findReferencedElements()
      val fromClause = parent.fromClause
      if (fromClause != null && referencedElements.isEmpty()) {
        val modules = fromClause.resolveReferencedElements()
        val module = ContainerUtil.getFirstItem(modules)
        // If the from clause resolves to several candidates or to a non-ES6 module, nothing is
        // reported.
        if (modules.size == 1 && module is JSFile && module.getModuleStatus() === JSFile.ModuleStatus.ES6) {
          // The name identifier is highlighted when present; otherwise the whole binding is.
          holder.registerProblem(importedBinding.nameIdentifier ?: importedBinding,
                                 JSBundle.message("es6.default.export.not.declared"),
                                 problemHighlightType,
                                 *getFixes(importedBinding, null, null))
        }
      }
    }
  }

  /**
   * Checks a specifier only when its from clause resolves, or its path is empty, and the specifier
   * is not the svg ReactComponent case.
   */
  internal fun visitSpecifierImpl(holder: ProblemsHolder,
                                   node: ES6ImportExportSpecifier,
                                   problemHighlightType: ProblemHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING) {
    val declaration = node.declaration
    val fromClause = declaration?.fromClause
    if (fromClause != null && !isUnresolvedFromPart(fromClause) && !isSpecialReactSvgImport(node, fromClause)) {
      val results = node.multiResolve(false)
      val elementForError = node.referenceNameElement ?: node
      if (results.isEmpty()) {
        addSpecifierError(node, holder, elementForError, node.referenceName, problemHighlightType)
      } else {
        // `run` is inline, so this `return` exits visitSpecifierImpl. Any result that yields a
        // real element means the specifier resolved, and nothing is reported.
        run {
          val elements = JSResolveResult.toElements(results)
          if (!elements.isEmpty()) return
        }

        // The results exist but hold no elements. The first JSResolveResult that has a problem key
        // supplies the message and the fixes, and it is the only problem reported.
        for (result in results) {
          if (result is JSResolveResult) {
            var resolveProblemKey: String = result.resolveProblemKey ?: continue
            holder.registerProblem(elementForError,
                                   JSBundle.message(resolveProblemKey),
                                   problemHighlightType,
                                   *getFixes(node, result.element, resolveProblemKey))
            return
          }
        }
        // No result gave a problem key, so the generic "cannot resolve" message with the
        // specifier's name is used.
        addSpecifierError(node, holder, elementForError, node.referenceName, problemHighlightType)
      }
    }
  }

  /**
   * A `ReactComponent` specifier imported from an .svg file is not validated.
   */
  private fun isSpecialReactSvgImport(node: ES6ImportExportSpecifier, fromClause: ES6FromClause): Boolean {
    // With no reference text there is no path to test, so the specifier is validated normally. For
    // example, `import { ReactComponent } from './logo.svg'` is skipped.
    val referenceText = fromClause.referenceText ?: return false
    val unquotedPath = JSStringUtil.unquoteStringLiteralValue(referenceText)
    if (unquotedPath.endsWith(".svg") && "ReactComponent" == node.referenceName) {
      return true
    }
    return false
  }

  private fun isUnresolvedFromPart(fromClause: ES6FromClause): Boolean {
    // A null reference text becomes an empty path. An empty path makes this return false, so a
    // missing path is never treated as an unresolved module.
    val unquotedPath = JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(fromClause.getReferenceText()))
    return !unquotedPath.isEmpty() && fromClause.resolveReferencedElements().isEmpty()
  }

  private fun addSpecifierError(node: ES6ImportExportSpecifier,
                                holder: ProblemsHolder,
                                elementForError: PsiElement,
                                name: String?,
                                problemHighlightType: ProblemHighlightType) {
    holder.registerProblem(elementForError,
                           JSBundle.message("es6.validate.import.error", name),
                           problemHighlightType,
                           *getFixes(node, null, null))
  }

  /**
   * Picks the quick fix for a problem in this order: a conversion between default and named
   * import, then adding an export modifier, then the generic create fixes for an unresolved
   * reference.
   */
  private fun getFixes(importExportPart: ES6ImportExportDeclarationPart,
                       resolveResult: PsiElement?,
                       resolveProblemKey: String?): Array<LocalQuickFix> {
    var fix: LocalQuickFixAndIntentionActionOnPsiElement? = null
    // An import specifier gets a convert-to-default fix, and a default binding gets a
    // convert-to-specifier fix. Either one is offered only if isAvailable approves it for this
    // file.
    if (importExportPart is ES6ImportSpecifier) {
      fix = ES6ConvertSpecifierToDefaultFix(importExportPart)
    } else if (importExportPart is ES6ImportedBinding) {
      fix = ES6ConvertDefaultImportToSpecifierFix(importExportPart)
    }

    if (fix != null && fix.isAvailable(importExportPart.project, null, importExportPart.containingFile)) {
      return arrayOf(fix)
    }

    // The add-export fix needs both the matching problem key and a named resolved element; reports
    // from visitES6ImportedBindingImpl and addSpecifierError pass nulls, so they never reach it.
    if ("javascript.element.need.to.be.exported" == resolveProblemKey && resolveResult is JSNamedElement) {
      return arrayOf(ES6AddExportModifierIntention.createFixForElement((resolveResult as JSNamedElement?)!!))
    }

    // When no other fix applies, the create fixes that JSReferenceChecker offers for an unresolved
    // reference are used.
    return JSReferenceChecker.getCreateFixesForUnresolvedRef(importExportPart)
  }
}
