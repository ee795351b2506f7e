/*
 * Builds the references for a module path string that may begin with a mapped alias. When exact
 * target paths exist, getAliasedAndExactReferences adds one exact reference over the whole text.
 * When alias paths exist, it adds parent references over the alias prefix, then a file reference
 * set over the rest. The nested MappingFileReferenceSet starts from the directories resolved by
 * the non-mapping parent references, so each segment after the alias resolves under them. Its
 * segment references also try Sass partial names with a leading underscore.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.JSFileReference
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.ResolveResult
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet
import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.javascript.frameworks.amd.JSModuleReference

/**
 * Subclasses customise behaviour through the protected open factory methods; host and offsetInHost
 * locate the unquoted string inside the host element, and every range built here starts at
 * offsetInHost.
 */
open class JSMappingReferenceSet(protected val unquotedRefText: String,
                                 protected val host: PsiElement,
                                 private val offsetInHost: Int,
                                 protected val provider: PsiReferenceProvider?,
                                 protected val fileTypes: Array<FileType>,
                                 protected val fileReferenceCompletionFilter: Condition<PsiFileSystemItem>) {

  /**
   * Restricts file references to JavaScript file types and uses the default completion filter for
   * the host.
   */
  constructor(unquotedRefText: String, host: PsiElement, offsetInHost: Int, provider: PsiReferenceProvider?) :
    this(unquotedRefText, host, offsetInHost, provider,
         DialectDetector.JAVASCRIPT_FILE_TYPES_ARRAY,
         JSDefaultFileReferenceCompletionFilter(host))

  /**
   * The exact parent-directory reference over the alias range always comes first; a path-mapping
   * reference is added only when the mapping info has an element. This list feeds both the
   * returned references and the default contexts of MappingFileReferenceSet.
   */
  protected open fun createParentReferences(moduleMappingInfo: JSModuleMappingInfo,
                                            rangeInHost: TextRange,
                                            refText: String,
                                            paths: Collection<String?>): Collection<PsiPolyVariantReference> {
    val element = moduleMappingInfo.element
    val result = mutableListOf<PsiPolyVariantReference>(JSExactParentDirectoryReference(host, rangeInHost, paths))
    if (element != null) {
      result.add(JSPathMappingReference(host, rangeInHost, moduleMappingInfo, refText))
    }
    return result
  }

  protected open fun createExactReference(rangeInHost: TextRange, paths: Collection<String?>): PsiPolyVariantReference {
    return JSExactFileReference(host, rangeInHost, paths, extensions)
  }

  /**
   * Shared by the exact reference and by every child segment reference.
   */
  protected open val extensions: Array<String>
    get() = JSFileReference.IMPLICIT_EXTENSIONS

  /**
   * True makes the file references soft, so an unresolved segment is not reported as an error;
   * read by isSoft and by each child reference.
   */
  protected open fun useSoftReferences() = true

  protected open fun createChildReference(set: FileReferenceSet,
                                          range: TextRange,
                                          index: Int,
                                          text: String): FileReference =
    object : JSModuleReference(text, index, range, set, extensions, null, useSoftReferences()) {

      override fun innerResolveWithoutImplicitExtensions(referenceText: String,
                                                         context: PsiFileSystemItem,
                                                         results: Collection<ResolveResult>,
                                                         caseSensitive: Boolean) {
        // Recording the size lets the retry below run only when the normal lookup added nothing.
        val initialSize = results.size
        super.innerResolveWithoutImplicitExtensions(referenceText, context, results, caseSensitive)
        // Sass partials: retry the last segment with a leading underscore
        if (isLast() && results.size == initialSize && !referenceText.startsWith("_")
            && (referenceText.endsWith(".sass") || referenceText.endsWith(".scss"))) {
          // Example: a last segment "vars.scss" that finds nothing is retried as "_vars.scss" in
          // the same context; a segment already starting with an underscore is never retried.
          super.innerResolveWithoutImplicitExtensions("_$referenceText", context, results, caseSensitive)
        }
      }

      override fun innerResolveWithExtensions(referenceText: String,
                                              context: PsiFileSystemItem,
                                              results: Collection<ResolveResult>,
                                              caseSensitive: Boolean,
                                              extensions: Array<out String>) {
        val initialSize = results.size
        super.innerResolveWithExtensions(referenceText, context, results, caseSensitive, extensions)
        // Sass partials: retry the last segment with a leading underscore
        if (isLast() && results.size == initialSize && !referenceText.startsWith("_")) {
          // Only the Sass extensions in the array are retried, one at a time: for segment "vars"
          // with ".scss" among them, the retry looks up "_vars" with just ".scss".
          extensions.forEach {
            if (it == ".sass" || it == ".scss") {
              super.innerResolveWithExtensions("_$referenceText", context, results, caseSensitive, arrayOf(it))
            }
          }
        }
      }

      override fun getWeight(): Int =
        JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight()
    }

  fun getAliasedAndExactReferences(
    moduleMappingInfo: JSModuleMappingInfo,
    aliasPaths: Collection<String?>,
    exactPaths: Collection<String?>,
  ): Collection<PsiReference> {
    val refs: MutableList<PsiReference> = ArrayList()
    // The exact reference precedes the alias references; each part is skipped when its path
    // collection is empty, so two empty collections give an empty list.
    if (exactPaths.isNotEmpty()) {
      refs.add(getExactReference(exactPaths))
    }
    if (aliasPaths.isNotEmpty()) {
      refs.addAll(getAliasedReferences(moduleMappingInfo, aliasPaths))
    }
    return refs
  }

  private fun getExactReference(exactPaths: Collection<String?>): PsiPolyVariantReference {
    val range = TextRange.create(offsetInHost, offsetInHost + unquotedRefText.length)
    return createExactReference(range, exactPaths)
  }

  private fun getAliasedReferences(moduleMappingInfo: JSModuleMappingInfo,
                                   aliasPaths: Collection<String?>): Collection<PsiReference> {
    val aliasText = moduleMappingInfo.mappedName
    val range = TextRange.create(offsetInHost, offsetInHost + aliasText.length)
    val parentReferences = createParentReferences(moduleMappingInfo, range, aliasText, aliasPaths)
    val refs: MutableList<PsiReference> = ArrayList()
    refs.addAll(parentReferences)
    // The +1 skips the separator after the alias. Example: text "@app/utils/x" with mapped name
    // "@app" gives file text "utils/x" starting at offsetInHost + 5, while parent references cover
    // offsetInHost to offsetInHost + 4.
    val fileReferencesText = unquotedRefText.substring(aliasText.length + 1)
    val offsetForFileReferences = offsetInHost + aliasText.length + 1
    val fileRefSet = createMappingFileReferenceSet(parentReferences, fileReferencesText, offsetForFileReferences)
    refs.addAll(fileRefSet.allReferences)
    return refs
  }

  protected open fun createMappingFileReferenceSet(parentReferences: Collection<PsiPolyVariantReference>,
                                                   fileReferencesText: String,
                                                   offsetForFileReferences: Int): MappingFileReferenceSet {
    return MappingFileReferenceSet(parentReferences, fileReferencesText, offsetForFileReferences)
  }

  open inner class MappingFileReferenceSet internal constructor(private val parentReferences: Collection<PsiPolyVariantReference>,
                                                                str: String?,
                                                                startInElement: Int) :
    FileReferenceSet(str, host, startInElement, provider, false, true, fileTypes) {
    override fun isSoft(): Boolean {
      return useSoftReferences()
    }

    /**
     * Contexts come from computeDefaultContexts below rather than from the file containing the
     * string.
     */
    override fun useIncludingFileAsContext(): Boolean {
      return false
    }

    override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> {
      return fileReferenceCompletionFilter
    }

    /**
     * Reports the outer set's offsetInHost, not the start passed for the file references, and
     * subclasses cannot change it.
     */
    final override fun getStartOffsetInHost(): Int {
      return offsetInHost
    }

    /**
     * Routes each segment through the outer factory so subclasses of JSMappingReferenceSet control
     * segment references.
     */
    override fun createFileReference(range: TextRange, index: Int, text: String): FileReference {
      return createChildReference(this, range, index, text)
    }

    // Directories and files resolved by the non-mapping parent references
    override fun computeDefaultContexts(): Collection<PsiFileSystemItem> =
      parentReferences
        .filter { ref -> ref !is JSPathMappingReference }
        .map { it.multiResolve(false) }
        .flatMap { JSResolveResult.toElements(it).asIterable() }
        .filterIsInstance<PsiFileSystemItem>()
  }
}
