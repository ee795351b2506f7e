/*
 * Adapts one alias entry, whose key maps to one target path, into a JSModulePathSubstitution; the
 * exact flag decides whether the key must match whole or may match as a prefix.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.openapi.util.text.StringUtil

internal class WebPackReferenceContributorConvertToSubstitutorsClosure1x1(private val exact: Boolean,
                                                                          private val entry: Map.Entry<String, String>) : JSModulePathSubstitution {
  override fun getPattern(): String {
    // With exact set, a key such as "lib$" yields the pattern "lib"; otherwise the key is used
    // unchanged.
    return if (exact) StringUtil.trimEnd(entry.key, '$') else entry.key
  }

  override fun canStartWith(): Boolean {
    return !exact
  }

  override fun getMappings(): List<String> {
    return listOf(entry.value)
  }

  override fun isExact(): Boolean {
    return exact
  }

  override fun getPathPrefix(mapping: String): String {
    return mapping
  }

  override fun getMappedString(mapping: String): String {
    return ""
  }

  override fun applyPattern(matchedPart: String): String {
    return pattern + matchedPart
  }
}
