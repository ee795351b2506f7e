/*
 * Resolves a TypeScript import specifier from an importing file to a VirtualFile, following
 * classic or node-style module resolution as chosen by the resolve context. resolveFileModule is
 * the entry point: classic and unknown modes try the classic path first, and only unknown mode
 * falls back to node resolution when classic finds nothing. Both paths first consult baseUrl/paths
 * mappings for bare names or rootDirs for relative names, then search node_modules folders (and
 * their @types) upward through ancestors, and finally treat relative names as file paths. File
 * lookup tries each configured extension in order, then a JS-to-resolver-extension swap, then the
 * exact name, while directories go through the node directory processor with package.json
 * considered. All settings are read from the resolve context on each access, and results are
 * mapped to a canonical preferred file unless symlinks are preserved.
 */
package com.intellij.lang.typescript.tsconfig

import com.intellij.javascript.nodejs.ModuleType
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.lang.javascript.frameworks.modules.JSModuleReferenceBase
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor

/**
 * The extensions array is searched in its own order, so an earlier extension wins when several
 * sibling files exist; fileTypes only drives processAllFilesInScope.
 */
open class TypeScriptFileImportsResolverImpl(
    protected val project: Project,
    private val resolveContext: TypeScriptImportResolveContext,
    private val nodeProcessor: NodeModuleDirectorySearchProcessor,
    private val extensions: Array<out String>,
    private val fileTypes: Collection<FileType>,
) : TypeScriptFileImportsResolver {

  /**
   * Uses the TypeScript extension set and the TypeScript file types.
   */
  constructor(project: Project,
              resolveContext: TypeScriptImportResolveContext,
              nodeProcessor: NodeModuleDirectorySearchProcessor)
    : this(project, resolveContext, nodeProcessor, TypeScriptFileImportsResolver.TS_EXTENSIONS, TypeScriptUtil.TYPESCRIPT_FILE_TYPES)

  final override fun getExtensionsWithDot(): Array<out String> {
    return extensions
  }

  /**
   * Cancellation is checked before each file type's index scan, so a long multi-type scan can be
   * interrupted between types.
   */
  override fun processAllFilesInScope(includeScope: GlobalSearchScope, processor: Processor<VirtualFile>) {
    for (fileType in fileTypes) {
      ProgressManager.checkCanceled()
      FileTypeIndex.processFiles(fileType, processor, includeScope)
    }
  }

  /**
   * A file with no parent directory cannot anchor any relative or node_modules search, so null is
   * returned at once.
   */
  final override fun resolveFileModule(moduleName: String, containingFile: VirtualFile): VirtualFile? {
    ProgressManager.checkCanceled()

    val containingDirectory = containingFile.parent ?: return null

    // In classic mode a null classic result is final; in unknown mode a null falls through to node
    // resolution below, and a non-null result is returned in both.
    if (isClassic || isUnknown) {
      val classicResult = classicNameResolver(moduleName, containingFile)

      if (classicResult != null || isClassic) {
        return toPreferredFileModule(classicResult)
      }
    }

    return toPreferredFileModule(nodeModuleNameResolver(moduleName, containingDirectory))
  }

  /**
   * With preserveSymlinks the file is returned as found; otherwise it is mapped to the canonical
   * preferred file for the project.
   */
  private fun toPreferredFileModule(file: VirtualFile?): VirtualFile? {
    if (file == null) return null
    if (resolveContext.preserveSymlinks()) return file

    return JSModuleReferenceBase.getCanonicalPreferredFile(project, file)
  }

  /**
   * Order matters: baseUrl/paths or rootDirs win over node_modules, and for relative names a node
   * lookup (file, then directory) precedes the plain file fallback.
   */
  private fun nodeModuleNameResolverWorker(moduleName: String, containingDirectory: VirtualFile): VirtualFile? {
    val loadedModuleFile = tryLoadModuleUsingOptionalResolutionSettings(moduleName, containingDirectory)
    if (loadedModuleFile != null) {
      return loadedModuleFile
    }
    if (!isExternalModuleNameRelative(moduleName)) {
      val globalNodeModulesFile = loadModuleFromNodeModules(moduleName, containingDirectory)
      if (globalNodeModulesFile != null) return globalNodeModulesFile
    }
    else {
      val relativeNodeModulesFile = nodeLoadModuleByRelativeName(moduleName, containingDirectory)
      if (relativeNodeModulesFile != null) return relativeNodeModulesFile
    }

    // As a last resort, a relative name is treated as a file path relative to the importing directory.
    return if (isExternalModuleNameRelative(moduleName)) loadModuleFromFile(moduleName, containingDirectory) else null
  }

  /**
   * Picks the root dir whose path plus "/" is the longest prefix of candidate; for candidate
   * /p/src/a/b with roots /p/src and /p/src/a the latter wins. Appending "/" keeps /p/srcx from
   * matching /p/src.
   */
  private fun findRootDirWithLongestPrefix(candidate: String, directory: VirtualFile): VirtualFile? {
    var resultRootDir: VirtualFile? = null
    var normalizedRootDir: String? = null
    for (rootDir in rootDirs) {
      val nRootDir = rootDir.path + "/"
      if (candidate.startsWith(nRootDir) && (normalizedRootDir == null || normalizedRootDir.length < nRootDir.length)) {
        resultRootDir = rootDir
        normalizedRootDir = nRootDir
      }
    }
    return resultRootDir
  }

  /**
   * These properties query resolveContext on every access rather than caching the value.
   */
  private val isClassic: Boolean
    get() = resolveContext.moduleResolution() == TypeScriptConfig.ModuleResolution.CLASSIC

  private val isUnknown: Boolean
    get() = resolveContext.moduleResolution() == TypeScriptConfig.ModuleResolution.UNKNOWN

  private val hasPathMappings: Boolean
    get() = pathMappings.isNotEmpty()

  private val baseUrl: VirtualFile?
    get() = resolveContext.baseUrl()

  private val rootDirs: Collection<VirtualFile>
    get() = resolveContext.rootDirs()

  private val pathMappings: Collection<JSModulePathSubstitution>
    get() = resolveContext.pathsMappings()

  private fun isExternalModuleNameRelative(moduleName: String): Boolean {
    // An external module name is "relative" if the first term is "." or "..".
    // A root disk path like `C:\foo.ts` is also considered "relative".
    val path = FileUtil.toSystemIndependentName(moduleName)
    return path == "." || path == ".." || path.startsWith("./") || path.startsWith("../") || TypeScriptConfigUtil.isRootDiskPath(moduleName)
  }

  private fun pathEndsWithDirectorySeparator(moduleName: String): Boolean {
    return moduleName.endsWith("/")
  }

  private fun classicNameResolver(moduleName: String, containingFile: VirtualFile): VirtualFile? {
    val containingDirectory = containingFile.parent
    val loadedModuleFile = tryLoadModuleUsingOptionalResolutionSettings(moduleName, containingDirectory)
    if (loadedModuleFile != null) return loadedModuleFile
    if (!isExternalModuleNameRelative(moduleName)) {
      val resolvedByResourceRoots = TypeScriptUtil.calcFileByReferencePath(project, containingFile, moduleName)
      if (resolvedByResourceRoots != null) return resolvedByResourceRoots
      return loadModuleFromNodeModulesAtTypes(moduleName, containingDirectory)
    }
    else {
      return loadModuleFromFile(moduleName, containingDirectory)
    }
  }

  private fun nodeModuleNameResolver(moduleName: String, containingDirectory: VirtualFile): VirtualFile? {
    return nodeModuleNameResolverWorker(moduleName, containingDirectory)
  }

  /**
   * Relative names can only be redirected by rootDirs and bare names only by baseUrl/paths.
   */
  private fun tryLoadModuleUsingOptionalResolutionSettings(moduleName: String, containingDirectory: VirtualFile): VirtualFile? {
    return if (isExternalModuleNameRelative(moduleName))
      tryLoadModuleUsingRootDirs(moduleName, containingDirectory)
    else
      tryLoadModuleUsingBaseUrl(moduleName)
  }

  /**
   * Returns null when no baseUrl is set, since paths mappings are resolved against it.
   */
  private fun tryLoadModuleUsingBaseUrl(moduleName: String): VirtualFile? {
    val baseUrl = baseUrl
    if (baseUrl != null) {
      if (hasPathMappings) {
        val maxElement = JSPathMappingsUtil.findMaxElementByPaths(moduleName, pathMappings)
        if (maxElement != null) {
          val moduleSubstitution = maxElement.first
          val matchedStar = maxElement.second
          val fileReferenceMapping = JSPathMappingsUtil.getMappings(moduleSubstitution, matchedStar, true)
          val exactReferenceMapping = JSPathMappingsUtil.getMappings(moduleSubstitution, matchedStar, false)
          // A matched pattern with no mappings ends the lookup here, without the plain baseUrl
          // fallback below.
          if (exactReferenceMapping.isEmpty() && fileReferenceMapping.isEmpty()) return null
          // Exact mappings come before file mappings, each with the star replaced by the text it
          // matched, and the first one that loads under baseUrl wins.
          val mappingsForMatchedModuleReference = (exactReferenceMapping + fileReferenceMapping).map { mapping: String ->
            JSPathMappingsUtil.replaceStarForMapping(mapping, matchedStar)
          }
          val module = mappingsForMatchedModuleReference.mapNotNull { path: String -> loader(path, baseUrl) }.firstOrNull()
          if (module != null) return module
        }
      }
      // Reached when nothing is mapped or no mapped path loaded, so the name is tried directly
      // under baseUrl.
      return loader(moduleName, baseUrl)
    }
    return null
  }

  private fun loadModuleFromNodeModules(moduleName: String, containingFile: VirtualFile): VirtualFile? {
    return loadModuleFromNodeModulesWorker(moduleName, containingFile, false)
  }

  /**
   * If the module does not load next to the importing directory, its path below the matching root
   * dir is retried under every other root dir in collection order.
   */
  private fun tryLoadModuleUsingRootDirs(moduleName: String, directory: VirtualFile): VirtualFile? {
    val rootDirs = rootDirs
    if (rootDirs.isEmpty()) return null

    val normalized = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(directory, moduleName)
    // Null when no root dir contains the normalized path, leaving resolution to later steps.
    val rootDir = findRootDirWithLongestPrefix(normalized, directory) ?: return null
    val moduleNameRelativeToRootDir = loader(moduleName, directory) ?: run {
      // The +1 skips the separator that findRootDirWithLongestPrefix required after the root path;
      // e.g. /p/gen/a under root /p/gen gives a.
      val suffix = normalized.substring(rootDir.path.length + 1)
      return rootDirs.filter { it !== rootDir }
        .mapNotNull { loader(suffix, it) }
        .firstOrNull()
    }

    return moduleNameRelativeToRootDir
  }

  /**
   * Classic mode only loads files, while node mode also falls back to loading a directory as a
   * package.
   */
  private fun loader(relativePath: String, directory: VirtualFile): VirtualFile? {
    return if (isClassic) {
      loadModuleFromFile(relativePath, directory)
    }
    else {
      nodeLoadModuleByRelativeName(relativePath, directory)
    }
  }

  private fun loadModuleFromFile(relativePath: String, containingDirectory: VirtualFile): VirtualFile? {
    // A trailing slash names a directory, which only the node directory loader handles.
    if (relativePath.endsWith("/")) return null // directory relative path is allowed only in node

    /* Calculate real path */
    val path = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(containingDirectory, relativePath)
    val slashIndex = path.lastIndexOf('/')
    val containingDir: VirtualFile
    val fileName: String
    // The part before the last slash must be an existing directory, otherwise lookup fails; with
    // no slash the name is looked up in containingDirectory itself.
    if (slashIndex >= 0) {
      val containingDirPath = path.substring(0, slashIndex)
      containingDir = containingDirectory.fileSystem.findFileByPath(containingDirPath) ?: return null
      fileName = path.substring(slashIndex + 1)
    }
    else {
      fileName = relativePath
      containingDir = containingDirectory
    }

    /* Try to resolve as file with a certain extension */
    val fileWithExtension = tryAddingExtensions(containingDir, fileName)
    // Every step rejects directories, so a folder named like the module never counts as a file.
    if (fileWithExtension != null && !fileWithExtension.isDirectory) return fileWithExtension

    /* Try to replace a JS extension with one of the resolver extensions */
    if (TypeScriptFileImportsResolver.hasJsExtension(fileName)) {
      val fileNameWoExtension = FileUtil.getNameWithoutExtension(fileName)
      val fileWithAddedTypeScriptExtension = tryAddingExtensions(containingDir, fileNameWoExtension)
      if (fileWithAddedTypeScriptExtension != null && !fileWithAddedTypeScriptExtension.isDirectory) return fileWithAddedTypeScriptExtension
    }

    /* Try exact file name */
    val exactNameMatch = containingDir.findChild(fileName)
    return if (exactNameMatch != null && !exactNameMatch.isDirectory) exactNameMatch else null
  }

  private fun tryAddingExtensions(directory: VirtualFile, name: String): VirtualFile? {
    // Returns the first existing child in extension order, which may be a directory; callers
    // filter those out.
    return extensions.firstNotNullOfOrNull { directory.findChild(name + it) }
  }

  private fun loadNodeModuleFromDirectory(directory: VirtualFile, considerPackageJson: Boolean): VirtualFile? {
    // Returns the module's main file as found by the node processor, or null when the directory
    // yields none.
    return nodeProcessor.loadDirectory(null, directory, ModuleType.NODE_MODULES_DIR, considerPackageJson)?.moduleMainFile
  }

  private fun nodeLoadModuleByRelativeName(relativePath: String, containingDirectory: VirtualFile): VirtualFile? {
    // A name ending in "/" skips the file attempt and goes straight to directory loading.
    if (!pathEndsWithDirectorySeparator(relativePath)) {
      val loadedAsFile = loadModuleFromFile(relativePath, containingDirectory)
      if (loadedAsFile != null) return loadedAsFile
    }
    // Null when the relative path does not resolve to an existing file or directory.
    val candidate = JSPathMappingsUtil.getPathRelativeBaseUrl(containingDirectory, relativePath) ?: return null
    return loadNodeModuleFromDirectory(candidate, true)
  }

  private fun loadModuleFromNodeModulesAtTypes(moduleName: String, containingDirectory: VirtualFile): VirtualFile? {
    return loadModuleFromNodeModulesWorker(moduleName, containingDirectory, true)
  }

  /**
   * Walks upward: uses a direct node_modules child, otherwise the closest resolve root found
   * upward, and after a miss continues from the parent of the directory holding that node_modules.
   * E.g. from /p/a with only /p/node_modules, the next search starts at the root directory.
   */
  private fun loadModuleFromNodeModulesWorker(moduleName: String, toSearchDir: VirtualFile, typesOnly: Boolean): VirtualFile? {
    var toSearch: VirtualFile? = toSearchDir
    while (toSearch != null) {
      var nodeModulesDirectory: VirtualFile? = toSearch.findChild("node_modules")
      if (nodeModulesDirectory == null) {
        nodeModulesDirectory = NodeModuleUtil.findUpClosestNodeModulesResolveRoot(toSearch)
      }

      // The loop ends as soon as no node_modules folder can be found from the current directory.
      if (nodeModulesDirectory == null) break

      val loadedModuleFile = loadModuleFromNodeModulesOneLevel(moduleName, nodeModulesDirectory, typesOnly)
      if (loadedModuleFile != null) return loadedModuleFile

      toSearch = nodeModulesDirectory.parent?.parent
    }
    return null
  }

  private fun loadModuleFromNodeModulesOneLevel(moduleName: String, nodeModulesDirectory: VirtualFile, typesOnly: Boolean): VirtualFile? {
    // Search through all the node modules looking for @types/<blah>, peering into package.json, etc
    var moduleFile: VirtualFile? = if (typesOnly) null else loadModuleFromNodeModulesFolder(moduleName, nodeModulesDirectory)
    if (moduleFile != null) return moduleFile
    val nodeTypesFolder = nodeModulesDirectory.findChild("@types")
    if (nodeTypesFolder != null) {
      var moduleNameFixed = moduleName
      // A scoped module ID like @summary/widget should become summary__widget
      if (moduleName.startsWith("@")) { //  a scoped package!!
        val firstSlash = moduleName.indexOf('/')
        val moduleIDLen = moduleName.length
        if (firstSlash != -1 && moduleIDLen > firstSlash) { // probably don't need the second condition
          var afterModule = moduleName.indexOf('/', firstSlash + 1)
          var extra = ""

          // afterModule marks the end of the scope/package pair; anything after it is kept as a
          // subpath in extra.
          if (afterModule == -1) {
            afterModule = moduleIDLen
          } else if (afterModule == moduleIDLen-1) {
            extra = ""
          } else {
            // moduleID = '@foo/bar/baz'
            extra = moduleName.substring(afterModule)
          }

          val parsed = moduleName.substring(1, afterModule)
          moduleNameFixed = StringUtil.replace(parsed, "/", "__") + extra
        }
      }
      // Without an @types folder moduleFile stays as set above, which is null whenever this point
      // is reached.
      moduleFile = loadModuleFromNodeModulesFolder(moduleNameFixed, nodeTypesFolder)
    }
    return moduleFile
  }

  /**
   * Tries the name as a file first, then as a package directory with package.json considered; null
   * when neither loads.
   */
  private fun loadModuleFromNodeModulesFolder(moduleName: String, nodeModulesFolder: VirtualFile): VirtualFile? {
    // One or more components (which could be an empty string), possibly with a
    // trailing slash
    val loadedModuleFile0 = loadModuleFromFile(moduleName, nodeModulesFolder)
    if (loadedModuleFile0 != null) return loadedModuleFile0

    val candidate = JSPathMappingsUtil.getPathRelativeBaseUrl(nodeModulesFolder, moduleName) ?: return null
    val loadedModuleFile = loadNodeModuleFromDirectory(candidate, true)
    if (loadedModuleFile != null) return loadedModuleFile
    return null
  }
}
