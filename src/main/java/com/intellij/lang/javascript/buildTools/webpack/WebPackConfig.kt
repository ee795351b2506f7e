/*
 * Holds the resolve and output parts of a webpack config. Its emptiness checks look only at
 * resolve, while equality and hashing cover both parts.
 */
package com.intellij.lang.javascript.buildTools.webpack

class WebPackConfig(var resolve: WebPackResolve = WebPackResolve(),
                    var output: WebPackOutput = WebPackOutput()) {

  val isEmpty: Boolean get() {
    // Empty means no module directories, no roots, no aliases and extensions that are null or
    // empty; output is ignored here.
    return isEmptyRoots && resolve.alias.isEmpty() && resolve.extensions.isNullOrEmpty()
  }

  val isEmptyRoots: Boolean get() {
    return resolve.anyModules().isEmpty() && resolve.roots.isEmpty()
  }

  /**
   * Null extensions become an empty list, so callers need no null check.
   */
  fun extensions(): List<String> = resolve.extensions ?: emptyList()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Class equality is required, so a subclass instance never equals a plain WebPackConfig.
    if (javaClass != other?.javaClass) return false

    other as WebPackConfig

    if (resolve != other.resolve) return false
    if (output != other.output) return false

    return true
  }

  override fun hashCode(): Int {
    var result = resolve.hashCode()
    result = 31 * result + output.hashCode()
    return result
  }
}
