/*
 * Resolves module path strings in non-TypeScript JavaScript against the project's webpack config
 * and builds import paths back from files. `getReferences` first tries the `resolve.alias` entries
 * as path substitutions, then falls back to a soft file reference set. That set is rooted at the
 * configured roots and module directories, or at the usual contexts when there are no roots.
 * `getRootContexts` supplies those directories to reference resolution, to alias-based import
 * paths in `getModuleInfo` and to root-relative import paths. Every entry point reads the config
 * through `WebPackConfigManager` and returns nothing when that config is empty.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.javascript.JSFileReference
import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.frameworks.amd.JSModuleReference
import com.intellij.lang.javascript.frameworks.modules.JSBaseModuleReferenceContributor
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil
import com.intellij.lang.javascript.modules.JSModuleNameInfo
import com.intellij.lang.javascript.modules.JSModuleNameInfoImpl
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.containers.ContainerUtil

class WebPackReferenceContributor : JSBaseModuleReferenceContributor() {
  /**
   * Returns the existing `resolve.roots` directories followed by the module directories; paths
   * that do not exist are dropped, and a host with no backing virtual file gives an empty list.
   */
  private fun getRootContexts(project: Project, config: WebPackConfig, host: PsiElement): List<VirtualFile> {
    val contextFile = PsiUtilCore.getVirtualFile(host) ?: return emptyList()
    val fileIndex = ProjectRootManager.getInstance(project).fileIndex
    val fileSystem = contextFile.fileSystem

    val roots: List<VirtualFile> = config.resolve.roots.mapNotNull { fileSystem.findFileByPath(it) }
    // An absolute module directory is looked up as is, while a relative one (outside unit test
    // mode) is looked up under each ancestor of the host file, so one entry can yield several
    // directories.
    val modules: List<VirtualFile> = config.resolve.anyModules().map { dir ->
      if (!FileUtil.isAbsolute(dir) && !ApplicationManager.getApplication().isUnitTestMode) {
        return@map relativeModuleDirs(fileIndex, contextFile, dir)
      }
      arrayListOf(fileSystem.findFileByPath(dir))
    }.flatten().filterNotNull()
    return roots + modules
  }

  /**
   * Walks up from the file's parent and stops at the first ancestor outside project content,
   * collecting `dir` under each one. For example, a.js in /p/src with dir "node_modules" and /p in
   * content gives /p/src/node_modules and /p/node_modules. Entries are null where the directory is
   * missing, and the caller filters them out.
   */
  private fun relativeModuleDirs(index: ProjectFileIndex,
                                 contextFile: VirtualFile,
                                 dir: String): ArrayList<VirtualFile?> {
    var context: VirtualFile? = contextFile
    val result = ArrayList<VirtualFile?>()
    while (true) {
      val parent = context?.parent ?: break
      if (!index.isInContent(parent)) break
      context = parent
      result.add(parent.findFileByRelativePath(dir))
    }
    return result
  }

  private fun getAliasedReferences(
    unquotedRefText: String,
    host: PsiElement,
    offset: Int,
    provider: PsiReferenceProvider?,
    config: WebPackConfig
  ): Collection<PsiReference> {
    // With no alias matching the text there is nothing to resolve here, so the caller falls back
    // to plain file references.
    val mappingPaths = getMappingPaths(unquotedRefText, config.resolve.alias) ?: return emptyList()
    val mappings = mappingPaths.mappings
    // A reference is exact when the substitution cannot act as a prefix or the text equals the
    // alias name, e.g. "utils" for alias "utils", whereas "utils/x" is resolved below the alias
    // target.
    val isExactReference = !mappingPaths.canStartWith() || mappingPaths.mappedName == unquotedRefText

    val project = host.project
    // Alias targets are resolved against the root contexts; an empty result means no target could
    // be placed, so no aliased references are made.
    val parentPaths = convertPaths(mappings, getRootContexts(project, config, host))
    if (parentPaths.isEmpty()) {
      return emptyList()
    }

    val aliasedPaths: Collection<String>
    val exactPaths: Collection<String>
    if (isExactReference) {
      exactPaths = parentPaths
      aliasedPaths = emptyList()
    } else {
      exactPaths = emptyList()
      aliasedPaths = parentPaths
    }
    val extensions = mergeWithDefaultExtensions(config)
    return AliasedReferenceFinder(extensions, unquotedRefText, host, offset, provider).getAliasedAndExactReferences(
      mappingPaths,
      aliasedPaths,
      exactPaths
    )
  }

  /**
   * Configured extensions come first so they are tried before the implicit ones; duplicates across
   * the two lists are kept.
   */
  private fun mergeWithDefaultExtensions(config: WebPackConfig): Array<String> {
    val extensions = config.extensions()
    if (extensions.isEmpty()) {
      return JSFileReference.IMPLICIT_EXTENSIONS
    }
    return extensions.toTypedArray() + JSFileReference.IMPLICIT_EXTENSIONS
  }

  /**
   * Without root contexts the mappings pass through unchanged; otherwise only the first mapping is
   * resolved against every root, and empty mappings give an empty result.
   */
  private fun convertPaths(
    mappings: Collection<String>, rootContexts: Collection<VirtualFile>
  ): Collection<String> =
    if (rootContexts.isEmpty()) mappings else mappings.firstOrNull()?.let { getMappingPath(it, rootContexts) } ?: emptyList()

  private fun getMappingPath(first: String, rootContexts: Collection<VirtualFile>): Collection<String> =
    rootContexts.map { JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(it, first) }.toSet()


  private fun getMappingPaths(
    unquotedRefText: String,
    aliases: Map<String, String>
  ): JSModulePathSubstitution? {
    val substitutors = convertToSubstitutors(aliases)

    // Picks the best-matching substitution for the text among all aliases, or null when none
    // applies.
    return JSPathMappingsUtil.findMaxElementByPaths<JSModulePathSubstitution>(unquotedRefText, substitutors)?.first
  }

  private fun convertToSubstitutors(aliases: Map<String, String>): List<JSModulePathSubstitution> {
    return aliases.entries.map {
      // An alias key ending in "$" is flagged as exact, so it matches only the whole name and not
      // a prefix of a longer path.
      it.key.endsWith("$").let { isExact -> WebPackReferenceContributorConvertToSubstitutorsClosure1x1(isExact, it) }
    }
  }


  override fun getReferences(
    unquotedEscapedText: String,
    host: PsiElement,
    offset: Int,
    provider: PsiReferenceProvider?,
    isCommonJS: Boolean
  ): Array<PsiReference> {
    val project = host.project
    val config = WebPackConfigManager.instance(project).config()
    // An empty config yields no references, or fails fast when `assertOnEmptyConfig` is set.
    if (config.isEmpty) {
      if (assertOnEmptyConfig) throw AssertionError("Config must be not empty")
      return PsiReference.EMPTY_ARRAY
    }
    // Aliases take priority; plain file references are only built when no alias produced a
    // reference.
    if (!config.resolve.alias.isEmpty()) {
      val aliasedReferences = getAliasedReferences(unquotedEscapedText, host, offset, provider, config)
      if (aliasedReferences.isNotEmpty()) {
        return aliasedReferences.toTypedArray()
      }
    }

    val extensions = config.extensions()

    // A relative path with no roots and no configured extensions gives no references from this
    // contributor.
    if (JSModuleFileReferenceSet.isRelative(unquotedEscapedText) && config.isEmptyRoots && extensions.isEmpty()) {
      return PsiReference.EMPTY_ARRAY
    }

    return getSimpleWebpackReferences(unquotedEscapedText, host, offset, provider, config, extensions) as Array<PsiReference>
  }

  private fun getSimpleWebpackReferences(
    unquotedRefText: String?, host: PsiElement,
    offset: Int,
    provider: PsiReferenceProvider?, config: WebPackConfig,
    definedExtensions: List<String>
  ): Array<FileReference> {
    // With no roots only the configured extensions are used; with roots the implicit defaults are
    // appended as well.
    val isEmptyRoots = config.isEmptyRoots
    val extensions = if (isEmptyRoots) definedExtensions.toTypedArray() else mergeWithDefaultExtensions(config)
    return object : JSModuleFileReferenceSet(unquotedRefText, host, offset, provider, null) {
      // When roots exist, path segments resolve against the root and module directories instead of
      // the default contexts of the referenced file.
      override fun getContextByFileSystemItem(file: PsiFileSystemItem): Collection<PsiFileSystemItem> {
        if (isEmptyRoots) {
          return super.getContextByFileSystemItem(file)
        }
        val psiManager = PsiManager.getInstance(file.project)
        val project = host.project
        return getRootContexts(project, config, file).mapNotNull {
          psiDirectory(psiManager, it)
        }
      }

      /**
       * this is soft provider
       */
      override fun isSoft(): Boolean = true

      // Each segment becomes a webpack-aware module reference sharing this set's extensions,
      // softness and config.
      override fun createFileReference(textRange: TextRange, offset: Int, text: String): FileReference {
        return createFileReference(text, offset, textRange, this, extensions, isSoft(), config) as FileReference
      }
    }.getAllReferences()
  }

  private fun createFileReference(
    text: String,
    offset: Int,
    textRange: TextRange,
    igFileSet: JSModuleFileReferenceSet,
    extensions: Array<String>,
    soft: Boolean,
    config: WebPackConfig
  ): JSModuleReference = object : JSModuleReference(
    text, offset, textRange, igFileSet, extensions, null, soft) {
    // Besides the inherited rule, a directory also counts as a module when the reference at this
    // position resolves to it and it holds a package.json.
    override fun resolveDirectoriesAsModules(): Boolean {
      if (super.resolveDirectoriesAsModules()) return true

      val reference = extractFileReferenceFromIndex(index)
      val value = reference?.resolve()
      if (value is PsiDirectory) {
        return value.findFile("package.json") != null
      }
      return false
    }

    override fun resolveAsModuleInNodeModulesLookup(): Boolean {
      return super.resolveAsModuleInNodeModulesLookup()
    }

    override fun isVariantsCompletion(): Boolean = true

    // The inherited handling applies when there is a context, or for a "."-prefixed path with no
    // roots; otherwise every extension in `allExtensions` is tried with one lookup object and all
    // matches are added.
    override fun handleEmptyExtension(context: PsiFileSystemItem?,
                                      unquotedText: String?,
                                      result: MutableList<PsiElement>,
                                      unquotedTextHasExtension: Boolean) {
      if (context != null || (config.isEmptyRoots && unquotedText?.startsWith(".") == true)) {
        super.handleEmptyExtension(context, unquotedText, result, unquotedTextHasExtension)
      } else {
        // try all extensions for reference
        val lookupObject = createLookupObject(unquotedText, true)
        for (extension in allExtensions) {
          variants(context, extension, lookupObject).let {
            result.addAll(it)
          }
        }
      }
    }
  }

  /**
   * Lists alias names for completion, with a trailing "$" stripped and the alias target shown as
   * type text.
   */
  internal fun getAliasCandidates(config: WebPackConfig): List<LookupElementBuilder> =
    config.resolve.alias.entries
      .map { (alias, target): Map.Entry<String, String> ->
        StringUtil.trimEnd(alias, '$').let { key ->
          LookupElementBuilder
            .create(key)
            .withIcon(AllIcons.Ide.Link)
            .withPresentableText(key)
            .withTypeText(target, true)
        }
      }

  private fun psiDirectory(psiManager: PsiManager, file: VirtualFile?) = file?.let { psiManager.findDirectory(it) }

  /**
   * Applies only to non-TypeScript hosts in a project whose webpack config is not empty.
   */
  override fun isApplicable(host: PsiElement): Boolean {
    if (!DialectDetector.isTypeScript(host)) {
      val manager = WebPackConfigManager.instance(host.project)
      if (!manager.config().isEmpty) {
        return true
      }
    }
    return false;
  }

  /**
   * Builds the import path for a file. Alias mappings are tried first, against the root contexts
   * or else the guessed project directory. If no alias maps the file, it falls back to a path
   * relative to the roots, which needs the absolute path style.
   */
  override fun getModuleInfo(configuration: JSImportPathConfiguration, moduleFileOrDirectory: VirtualFile, resolvedModuleFile: VirtualFile): JSModuleNameInfo? {
    val project = configuration.project
    val config = WebPackConfigManager.instance(project).config()
    if (config.isEmpty) return null

    val aliases = config.resolve.alias
    val place = configuration.place
    val forceExtension = configuration.forceExtension()

    val extensions = config.extensions()

    if (aliases.isNotEmpty()) {
      val substitutors = convertToSubstitutors(aliases)
      val rootContexts = getRootContexts(project, config, place)

      // The builder sees the webpack extensions in place of the configuration's own, unless
      // webpack defines none.
      val newConfiguration = OverrideExtensionsConfiguration(configuration, extensions)
      val builder = JSImportPathBuilder.createBuilder(newConfiguration)
      val baseUrls = if (rootContexts.isEmpty()) ContainerUtil.createMaybeSingletonList(ProjectUtil.guessProjectDir(project)) else rootContexts
      // Without any base directory, alias mappings cannot be resolved, so no module info is
      // produced.
      if (baseUrls.isEmpty()) return null

      builder.resolveMappingsForBaseUrl(baseUrls, substitutors)?.let { return it }
    }
    // Without configured extensions the implicit module extensions are used for the resulting
    // name.
    val effectiveExtensions = if (extensions.isEmpty()) JSModuleReference.IMPLICIT_EXTENSIONS else extensions.toTypedArray()
    return getPathUsingRootContext(config, place, forceExtension, moduleFileOrDirectory, resolvedModuleFile, effectiveExtensions)

  }

  /**
   * Wraps an import path configuration and delegates every method to it, except that a non-empty
   * extension list replaces the base extensions.
   */
  class OverrideExtensionsConfiguration(val base: JSImportPathConfiguration, val extensions: List<String>) : JSImportPathConfiguration {
    override fun extensions(): Array<out String> =
      if (extensions.isEmpty()) base.extensions() else extensions.toTypedArray()

    override fun forceExtension(): Boolean = base.forceExtension()

    override fun getElementToImport(): PsiElement? = base.getElementToImport()

    override fun getFileToImport(): VirtualFile = base.getFileToImport()

    override fun getPlace(): PsiElement = base.place

    override fun getTsConfig(): TypeScriptConfig? = base.tsConfig

    override fun isProcessRootPaths(): Boolean = base.isProcessRootPaths

    override fun relativeForSamePathMappings(): Boolean = base.relativeForSamePathMappings()

    override fun useExistingImports(): Boolean = base.useExistingImports()

    override fun usePathMappings(): Boolean = base.usePathMappings()
  }

  /**
   * Produces the shortest path from any root context to the module, and only when the code style
   * asks for absolute paths; no roots or no path gives null.
   */
  private fun getPathUsingRootContext(
    config: WebPackConfig,
    context: PsiElement,
    forceExtension: Boolean,
    moduleFileOrDirectory: VirtualFile,
    resolvedModuleFile: VirtualFile?,
    effectiveExtensions: Array<String>,
  ): JSModuleNameInfo? {
    val useAbsolutePath = JSCodeStyleSettings.isUseAbsolutePath(context)
    if (!useAbsolutePath) return null

    val project = context.project
    val rootContexts = getRootContexts(project, config, context)
    if (rootContexts.isEmpty()) return null
    val result = JSFileReferencesUtil.getShortestPathInContexts(moduleFileOrDirectory, rootContexts, false) ?: return null
    return JSModuleNameInfoImpl(result, moduleFileOrDirectory, resolvedModuleFile, context, effectiveExtensions, forceExtension)
  }

  override fun getDefaultWeight() = JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight()

  companion object {
    // Lets any thread turn the empty-config case in `getReferences` into an assertion failure
    // instead of an empty result.
    @Volatile
    var assertOnEmptyConfig = false

    // One shared contributor instance; the class holds no per-call state.
    val instance = WebPackReferenceContributor()
  }
}
