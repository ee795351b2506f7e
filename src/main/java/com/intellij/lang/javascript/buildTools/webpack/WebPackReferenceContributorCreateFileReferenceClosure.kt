/*
 * Builds a module reference for one path segment whose completion variants also include alias
 * names taken from a webpack config. The module text, segment index, range, reference set,
 * extensions, path string and softness go to JSModuleReference. getVariants first gets the base
 * class's variants and, for the first segment of a non-relative path, puts the names the owning
 * contributor derives from the stored config ahead of them.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.lang.javascript.frameworks.amd.JSModuleReference
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet
import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet

/**
 * text is the whole path text tested for relativity, and config is handed unchanged to
 * outer.getAliasCandidates.
 */
internal class WebPackReferenceContributorCreateFileReferenceClosure(private val outer: WebPackReferenceContributor,
                                                                     private val text: String?,
                                                                     private val config: WebPackConfig,
                                                                     referenceIndex: Int,
                                                                     textRange: TextRange,
                                                                     set: JSModuleFileReferenceSet,
                                                                     extensions: Array<String>,
                                                                     soft: Boolean,
                                                                     moduleText: String,
                                                                     index: Int,
                                                                     range: TextRange,
                                                                     referenceSet: FileReferenceSet,
                                                                     moduleExtensions: Array<String>,
                                                                     pathString: String?,
                                                                     isSoft: Boolean) : JSModuleReference(moduleText, index, range,
                                                                                                          referenceSet, moduleExtensions,
                                                                                                          pathString, isSoft) {
  override fun getVariants(): Array<Any> {
    var variants = super.getVariants()
    // alias names are offered only for the first segment of a non-relative path
    if (index == 0 && !JSModuleFileReferenceSet.isRelative(text)) {
      // plus places the alias candidates before the base variants, and toTypedArray turns the
      // combined collection back into the array getVariants must return.
      variants = outer.getAliasCandidates(config).plus(variants).toTypedArray()
    }
    return variants
  }
}
