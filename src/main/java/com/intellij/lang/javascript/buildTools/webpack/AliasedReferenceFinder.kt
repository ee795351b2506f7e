package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceProvider

/**
 * The references of a module path that starts with a webpack alias: the alias itself and the files
 * under the folders it stands for, looked for with the extensions of the webpack config.
 */
internal class AliasedReferenceFinder(private val fileExtensions: Array<String>,
                                      unquotedRefText: String,
                                      host: PsiElement,
                                      offset: Int,
                                      provider: PsiReferenceProvider?) :
  JSMappingReferenceSet(unquotedRefText, host, offset, provider) {

  /**
   * Files are looked for with the extensions from the webpack config rather than the default ones
   * of the reference set.
   */
  override val extensions: Array<String>
    get() = fileExtensions
}
