/*
 * Builds a JSMappingReferenceSet for an aliased path and overrides only the file extensions it
 * reports. The reported extensions come from the array given at construction rather than the base
 * class's own value.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceProvider

/**
 * Only refText, element, startOffset and referenceProvider reach the base constructor, while
 * fileExtensions and offset are kept as properties.
 */
internal class WebPackReferenceContributorGetAliasedReferencesClosure(private val fileExtensions: Array<String>,
                                                                      unquotedRefText: String,
                                                                      host: PsiElement?,
                                                                      private val offset: Int,
                                                                      provider: PsiReferenceProvider,
                                                                      refText: String,
                                                                      element: PsiElement,
                                                                      startOffset: Int,
                                                                      referenceProvider: PsiReferenceProvider) : JSMappingReferenceSet(refText,
                                                                                                                                       element,
                                                                                                                                       startOffset,
                                                                                                                                       referenceProvider) {
  /**
   * Each read returns the same array the constructor received, so later changes the caller makes
   * to that array show here.
   */
  override val extensions: Array<String>
    get() = fileExtensions
}
