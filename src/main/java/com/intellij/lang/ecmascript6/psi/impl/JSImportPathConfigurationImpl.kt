/*
 * Describes how an import path should be built for one place in a file: the element to import, the
 * target file, whether existing imports may be reused, and which path styles and extensions apply.
 * The place is fixed at construction, and only TypeScript places get a tsconfig, looked up once at
 * that point. The path mapping, root path and extension answers are worked out from code style
 * settings and the place's dialect on every call, so they follow settings changes. The secondary
 * constructor imports no particular element and turns off reuse of existing imports.
 */
package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.javascript.JSFileReference
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

open class JSImportPathConfigurationImpl(place: PsiElement,
                                         elementToImport: PsiElement?,
                                         virtualFile: VirtualFile,
                                         useExistingImports: Boolean = true): JSImportPathConfiguration {

  private val myUseExistingImports: Boolean = useExistingImports
  private val myElementToImport: PsiElement? = elementToImport
  private val myPlace: PsiElement = place
  private val myFileToImport: VirtualFile = virtualFile
  /**
   * Initializers run in declaration order, so this must stay below myPlace; the lookup happens
   * once, and later tsconfig changes are not seen by this instance.
   */
  private val myTsConfig:TypeScriptConfig? = config(myPlace)


  constructor(place: PsiElement, virtualFile: VirtualFile) : this(place, null, virtualFile, false) {}

  private fun config(place: PsiElement): TypeScriptConfig? {
    if (DialectDetector.isTypeScript(place)) {
      val containingFile = place.getContainingFile()
      // The original file is used so that a non-physical copy of a file still finds the config of
      // the file it was copied from.
      return TypeScriptConfigUtil.getConfigForPsiFile(containingFile.originalFile)
    }
    return null
  }

  override fun getElementToImport(): PsiElement? {
    return myElementToImport
  }

  override fun getFileToImport(): VirtualFile {
    return myFileToImport
  }

  override fun useExistingImports(): Boolean {
    return myUseExistingImports
  }

  override fun usePathMappings(): Boolean {
    // True for every option except NEVER, including DIFFERENT_PATHS.
    return JSCodeStyleSettings.getSettings(myPlace).USE_PATH_MAPPING != JSCodeStyleSettings.PathMappingOption.NEVER
  }

  override fun isProcessRootPaths(): Boolean {
    return JSCodeStyleSettings.isUseAbsolutePath(myPlace)
  }

  override fun relativeForSamePathMappings(): Boolean {
    // True only for DIFFERENT_PATHS, a subset of the cases where usePathMappings is true.
    return JSCodeStyleSettings.getSettings(myPlace).USE_PATH_MAPPING == JSCodeStyleSettings.PathMappingOption.DIFFERENT_PATHS
  }

  /**
   * TypeScript places get every extension the TypeScript resolver knows, dotted; any other dialect
   * gets the fixed implicit list.
   */
  override fun extensions(): Array<String> {
    if (DialectDetector.isTypeScript(myPlace)) {
      return TypeScriptImportsResolverProvider.getAllFileExtensionsWithDot().toTypedArray()
    }
    return JSFileReference.IMPLICIT_EXTENSIONS
  }

  override fun forceExtension(): Boolean {
    return false
  }

  override fun getTsConfig(): TypeScriptConfig? {
    return myTsConfig
  }

  override fun getPlace(): PsiElement {
    return myPlace
  }
}
