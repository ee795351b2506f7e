/*
 * Checks import paths in TypeScript files and reports imports that do not resolve, or npm packages
 * and typings that are not installed. The visit hooks skip non-TypeScript elements and pass
 * binding and specifier checks to the owning inspection. Each import string goes through
 * checkImports, which first tries the node package check, then whole-module resolution, then the
 * individual references. Severity comes from getProblemHighlightType, which gives INFORMATION when
 * isServiceEnabled is true and ERROR otherwise, and shouldIgnoreErrors drops INFORMATION problems
 * in batch runs. require calls are not checked.
 */
package com.intellij.lang.javascript.modules

import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.JSBundle
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.frameworks.modules.JSResolvableModuleReference
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.containers.ContainerUtil

class TypeScriptCheckImportVisitor(internal val inspection: TypeScriptCheckImportInspection, internal val holder: ProblemsHolder, internal val isServiceEnabled: Boolean): JSModuleVisitor() {
  override fun isAvailable(element: PsiElement): Boolean {
    return DialectDetector.isTypeScript(element)
  }

  /**
   * The order is dialect check, then severity filter, then delegation, so batch runs with the
   * service enabled never reach the inspection.
   */
  override fun visitES6ImportedBinding(importedBinding: ES6ImportedBinding) {
    if (!isAvailable(importedBinding)) {
      return
    }
    val problemHighlightType = getProblemHighlightType()
    if (shouldIgnoreErrors(problemHighlightType)) {
      return
    }
    inspection.visitES6ImportedBindingImpl(importedBinding, holder, problemHighlightType)
  }

  override fun visitES6ImportExportSpecifier(node: ES6ImportExportSpecifier) {
    if (!isAvailable(node)) {
      return
    }
    val declaration = node.declaration
    // With no declaration or from clause the list is empty, so the check goes ahead; if any
    // resolved element passes ShorthandAmbientModuleCheck, the specifier is not checked.
    var elements = declaration?.fromClause?.resolveReferencedElements() ?: emptyList()
    if (elements.asSequence().filter(ShorthandAmbientModuleCheck).iterator().hasNext()) {
      return
    }
    val problemHighlightType = getProblemHighlightType()
    if (shouldIgnoreErrors(problemHighlightType)) {
      return
    }
    inspection.visitSpecifierImpl(holder, node, problemHighlightType)
  }

  override fun processImport(literalElement: PsiElement, quotedLiteralValue: String, references: Array<out PsiReference>, importResolver: ImportResolver, pointerBuilder: ModulePointerBuilder) {
    checkImports(literalElement, quotedLiteralValue, references, importResolver, pointerBuilder)
  }

  /**
   * Intentionally empty: require(...) arguments produce no problems from this visitor.
   */
  override fun processRequire(element: JSCallExpression, argument: JSLiteralExpression, importResolver: ImportResolver, pointerBuilder: ModulePointerBuilder) {
    // do nothing
  }

  /**
   * A true result from checkAsNodePackage means the import is fully handled; otherwise a non-empty
   * module resolution means the import is fine, and only then are the separate references checked.
   */
  private fun checkImports(psiElementForError: PsiElement, refText: String, references: Array<out PsiReference>, importResolver: ImportResolver, pointerBuilder: ModulePointerBuilder) {
    if (checkAsNodePackage(psiElementForError, refText, importResolver, pointerBuilder)) {
      return
    }

    var elements = importResolver.resolveImportModules()
    if (elements.isNotEmpty()) {
      return
    }

    validateImportReferences(references)
  }

  /**
   * resolve turns true once a reference resolves and is either not a FileReference or is the last
   * path segment. For "./a/b", with "a" resolved and "b" not, resolve stays false and "b" is
   * reported.
   */
  private fun validateImportReferences(references: Array<out PsiReference>) {
    var resolve = false
    val unresolvedRefs = ArrayList<PsiReference>()
    for (reference in references) {
      val r = reference as? PsiPolyVariantReference
      val rs = r?.multiResolve(false)
      if (rs != null && rs.isNotEmpty()) {
        // known reference
      }
      else if (reference.resolve() != null) {
        // known reference
      }
      else {
        // Unresolved module references are not collected, so they are never reported here.
        if (reference !is JSResolvableModuleReference) {
          unresolvedRefs.add(reference)
        }
        continue
      }
      // A resolved middle segment of a file path does not prove the whole path resolves.
      if (reference !is FileReference || reference.isLast) {
        resolve = true
      }
    }

    // Imports with no references are never reported.
    if (resolve || references.isEmpty()) {
      return
    }

    // nothing to report when every unresolved reference is a module reference
    var element = ContainerUtil.getFirstItem(unresolvedRefs) ?: return
    val problemHighlightType = getProblemHighlightType()
    if (shouldIgnoreErrors(problemHighlightType)) {
      return
    }
    // Only the first unresolved reference gets a problem, which uses the standard XML
    // unresolved-reference message.
    holder.registerProblem(element, XmlHighlightVisitor.getErrorDescription(element), problemHighlightType)
  }

  /**
   * Returns true when this check has decided the outcome (reported a problem, or found the import
   * resolves to TypeScript or to more than one element), and false to let checkImports go on with
   * its generic checks.
   */
  private fun checkAsNodePackage(psiElementForError: PsiElement, refText: String, importResolver: ImportResolver, pointerBuilder: ModulePointerBuilder): Boolean {
    var moduleName = JSFileReferencesUtil.getNodeModuleName(refText)
    if (!JSFileReferencesUtil.isAcceptableNodeModulesPackageName(moduleName)) {
      return false
    }
    val containingFile = psiElementForError.containingFile
    val config = TypeScriptConfigUtil.getConfigForPsiFile(containingFile)
    if (!inspection.checkConfigIsAcceptable(config)) {
      return false
    }
    val moduleVirtualFileOfModule = PsiUtilCore.getVirtualFile(containingFile)
    if (moduleVirtualFileOfModule == null) {
      return false
    }

    val resolve = importResolver.resolveImportModules()
    val isTs = resolve.any { DialectDetector.isTypeScript(it) }
    // Any TypeScript target, or more than one target, counts as resolved, with no report.
    if (isTs || resolve.size > 1) {
      return true
    }

    // The tsconfig file, if there is one, sets the search context; otherwise the importing file
    // does. package.json comes from the nearest node_modules resolve root, falling back to one
    // next to the context file.
    val packageJsonContextFile = config?.configFile ?: moduleVirtualFileOfModule
    val resolveRoot = NodeModuleUtil.findUpClosestNodeModulesResolveRoot(packageJsonContextFile)
    var packageJsonFile = NodeModuleUtil.findPackageJsonByNodeModules(resolveRoot)
    if (packageJsonFile == null) {
      packageJsonFile = PackageJsonUtil.findChildPackageJsonFile(packageJsonContextFile.getParent())
    }

    val isNodeCoreModule = NodeCoreLibraryManager.isCoreModuleName(moduleName)
    // For a non-core name "lodash" this gives "@types/lodash"; every core module name maps to
    // "@types/node".
    var typingPackageName = if (isNodeCoreModule) "@types/node" else "@types/" + moduleName
    if (!isNodeCoreModule) {
      if (packageJsonFile != null) {
        val packageJsonData = PackageJsonData.getOrCreate(packageJsonFile)

        // Typings already declared as a dependency: leave the import to the generic resolution.
        if (packageJsonData.isDependencyOfAnyType(typingPackageName)) {
          return false
        }

        if (!packageJsonData.isDependencyOfAnyType(moduleName)) {
          val moduleElement = pointerBuilder.createPointer()
          // With a tsconfig whose effective resolution is not CLASSIC the report is information
          // only, and returning false then still lets the generic checks run.
          val infoOnly = config != null && config.getEffectiveResolution() != TypeScriptConfig.ModuleResolution.CLASSIC
          val errorReporter = createReporter(psiElementForError, moduleName, infoOnly)
          NpmUsedModulesInstalledInspection.reportModulesIsNotInstalledErrorWithFixes(moduleElement, listOf(packageJsonFile), false, resolveRoot, errorReporter)
          return !infoOnly
        }
        else {
          // The package is declared: HAS_TYPINGS ends the check with no report, a missing module
          // directory is reported as not installed, and any other state falls through to the
          // typings suggestion.
          val typingsState = NpmUsedModulesInstalledInspection.modulePackageJsonHasTypings(moduleName, resolveRoot)
          when (typingsState) {
            NpmUsedModulesInstalledInspection.ModuleTypingsState.HAS_TYPINGS -> return false
            NpmUsedModulesInstalledInspection.ModuleTypingsState.MODULE_DIRECTORY_NOT_EXIST -> {
              val moduleElement = pointerBuilder.createPointer()
              val errorReporter = createReporter(psiElementForError, moduleName, false)
              NpmUsedModulesInstalledInspection.reportModulesIsNotInstalledErrorWithFixes(moduleElement, listOf(packageJsonFile), true, resolveRoot, errorReporter)
              return true
            }
            else -> {}
          }
        }
      }
      else {
        // A non-core module with no package.json is not reported here.
        return false
      }
    }

    // Scoped names never get a typings suggestion; core modules reach this point whether or not a
    // package.json was found.
    if (moduleName.startsWith("@")) {
      return false
    }
    val moduleElement = pointerBuilder.createPointer()
    val moduleElementWrapper = ModuleElementWrapper(moduleElement, moduleName, typingPackageName, psiElementForError)
    registerErrorWithFixes(packageJsonFile, moduleElementWrapper, psiElementForError, moduleName, resolve)
    return true
  }

  /**
   * The reporter keeps this visitor so that its problems follow the same severity rules.
   */
  private fun createReporter(psiElementForError: PsiElement, moduleName: String, infoOnly: Boolean): NpmUsedModulesInstalledInspection.Reporter {
    return ProblemsReporter(this, psiElementForError, moduleName, infoOnly)
  }

  private fun registerErrorWithFixes(packageJsonFile: VirtualFile?, moduleElementWrapper: InstallNodeModuleQuickFix.ModuleElement, psiElementForError: PsiElement, moduleName: String, resolveImportModules: Collection<PsiElement>) {
    // Without a package.json the quick fix installs the package with no target file; otherwise it
    // adds the typings to that file's dev dependencies.
    val quickFix: InstallNodeModuleQuickFix = if (packageJsonFile == null) InstallNodeModuleQuickFix(moduleElementWrapper, emptyList())
    else InstallNodeModuleAddToDevDependenciesQuickFix(moduleElementWrapper,
                                                       listOf(packageJsonFile))
    val range = inspection.getRangeForError(psiElementForError, moduleName)
    var problemHighlightType = when {
      // The import already resolves to something, for example a single JS file, so missing typings
      // are only information, and batch runs drop them.
      resolveImportModules.isNotEmpty() -> ProblemHighlightType.INFORMATION
      else -> getProblemHighlightType()
    }
    if (shouldIgnoreErrors(problemHighlightType)) {
      return
    }
    holder.registerProblem(psiElementForError,
                           JSBundle.message("typescript.types.module.not.installed.warning", moduleName),
                           problemHighlightType,
                           range,
                           quickFix)
  }

  /**
   * Batch (not on-the-fly) inspection drops INFORMATION problems; ERROR problems are always kept.
   */
  fun shouldIgnoreErrors(problemHighlightType: ProblemHighlightType): Boolean {
    return !holder.isOnTheFly && problemHighlightType === ProblemHighlightType.INFORMATION
  }

  fun getProblemHighlightType() : ProblemHighlightType {
    return if (isServiceEnabled) ProblemHighlightType.INFORMATION else ProblemHighlightType.ERROR
  }
}
