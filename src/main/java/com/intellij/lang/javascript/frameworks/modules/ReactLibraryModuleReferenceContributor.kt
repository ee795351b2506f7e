/*
 * Supplies a module reference that resolves the bare specifier "react" to the predefined React
 * library file, for JavaScript hosts not using Flow's predefined library. getReferences maps the
 * text to that file, and getModuleInfo maps the other way, naming that file "react" when import
 * paths are built for it.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.flow.FlowJSResolveScopeProvider
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider
import com.intellij.lang.javascript.modules.JSModuleNameInfo
import com.intellij.lang.javascript.modules.JSModuleNameInfoImpl
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.ResolveResult

class ReactLibraryModuleReferenceContributor : JSBaseModuleReferenceContributor() {
  override fun getReferences(unquotedRefText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?, isCommonJS: Boolean): Array<PsiReference> {
    // Only the exact text "react" matches; "React" or "react/jsx-runtime" get no references.
    if (unquotedRefText != "react") return PsiReference.EMPTY_ARRAY

    val reactLibraryFile: VirtualFile = JSCorePredefinedLibrariesProvider.getReactLibraryFile();
    return arrayOf(object : JSResolvableModuleReference(host, unquotedRefText, offset) {
      override fun doResolve(element: PsiElement): Array<ResolveResult> {
        // The file is looked up on each resolve through the element's PSI manager, giving a single
        // result.
        val file = element.manager.findFile(reactLibraryFile)
        return arrayOf(JSResolveResult(file))
      }

      // Renaming leaves the string unchanged and returns the host element as is.
      override fun handleElementRename(newElementName: String): PsiElement = element

      override fun getWeight() = JSModuleBaseReference.ModuleTypes.DEFAULT.weight()
    })
  }

  override fun isApplicable(host: PsiElement): Boolean =
    DialectDetector.isJavaScript(host) && !FlowJSResolveScopeProvider.useFlowPredefinedLibrary(host.containingFile)

  override fun getModuleInfo(configuration: JSImportPathConfiguration, moduleFileOrDirectory: VirtualFile, resolvedModuleFile: VirtualFile): JSModuleNameInfo? {
    val reactLibraryFile = JSCorePredefinedLibrariesProvider.getReactLibraryFile();
    // Every other resolved file yields null.
    return if (resolvedModuleFile == reactLibraryFile) JSModuleNameInfoImpl("react", resolvedModuleFile, configuration.place) else null;
  }
}
