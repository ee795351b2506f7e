package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSModulePattern;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.JSModuleNameInfoImpl;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileExportsImpl;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptImportGraph;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairFunction;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.resourceRoots.WebResourcesPathsConfiguration;

import gnu.trove.THashSet;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Build possible module paths for {@link #myFileToImport} in {@link #myPlaceFile}
 */
public abstract class JSImportPathBuilder {

  private static final Logger LOGGER = Logger.getInstance(JSImportPathBuilder.class);

  @Nullable protected final PsiElement myElementToImport;
  @NotNull protected final PsiElement myPlace;
  @NotNull protected final VirtualFile myPlaceFile;
  @NotNull protected final VirtualFile myFileToImport;
  @NotNull protected final Project myProject;
  @NotNull protected final PsiElement myPlaceModule;
  @NotNull private final String[] myExtensions;
  @NotNull protected final JSImportPathConfiguration myConfiguration;

  protected JSImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    myConfiguration = configuration;
    PsiElement place = myConfiguration.getPlace();
    myProject = place.getProject();
    // The configured array is copied before sorting, so the configuration's own array keeps its
    // order.
    String[] extensions = ArrayUtil.copyOf(configuration.extensions());
    // Longer extensions are tried first, so a compound extension such as ".d.ts" is matched before
    // the shorter ".ts" it ends with; this order is relied on by findExtension and the loop in
    // getPossibleFileWithExtension.
    Arrays.sort(extensions, Comparator.comparing(el -> -el.length()));

    myExtensions = extensions;

    PsiFile containingFile = place.getContainingFile();
    PsiFile originalFile = containingFile.getOriginalFile();
    // During completion the place lies in a copy of the file, so the original element is looked
    // up; the original file is the fallback when none is found.
    PsiElement originalElement = CompletionUtil.getOriginalElement(place);
    if (originalElement == null) {
      originalElement = originalFile;
    }
    // The place module is the original element when that is itself an external module, otherwise
    // the enclosing external module of the place, and finally the original file.
    PsiElement module = ES6PsiUtil.isExternalModule(originalElement)
                        ? originalElement
                        : ObjectUtils.coalesce(ES6PsiUtil.findExternalModule(place), originalFile);
    myPlaceModule = module;
    myPlace = place;
    myPlaceFile = originalFile.getVirtualFile();
    myElementToImport = configuration.getElementToImport();
    myFileToImport = configuration.getFileToImport();
  }

  @NotNull
  public static JSImportPathBuilder createBuilder(@NotNull JSImportPathConfiguration configuration) {
    PsiElement place = configuration.getPlace();
    // The dialect of the place decides first; a TypeScript element imported into a non-TypeScript
    // place gets its own builder.
    if (DialectDetector.isTypeScript(place)) {
      return new TypeScriptImportPathBuilder(configuration);
    }

    PsiElement toImport = configuration.getElementToImport();
    if (toImport != null && DialectDetector.isTypeScript(toImport)) {
      return new TypeScriptInES6ImportPathBuilder(configuration);
    }

    return new JSAnyModuleImportPathBuilder(configuration);
  }

  /**
   * Check file in some root to find path relative to this root
   *
   * @param rootCandidate     file or directory to find the relative path for
   * @param moduleToImport    resolved module file
   * @return new relative path if possible
   */
  @Nullable
  protected JSModuleNameInfo processRootPaths(@NotNull VirtualFile rootCandidate, @NotNull VirtualFile moduleToImport) {
    String rootPath = getPathRelativeToRoots(rootCandidate);
    if (rootPath != null) {
      return createModuleNameInfo(rootPath, rootCandidate, moduleToImport);
    }
    return null;
  }

  @NotNull
  protected JSModuleNameInfo createModuleNameInfo(@NotNull String rootPath,
                                                  @NotNull VirtualFile rootCandidate,
                                                  @NotNull VirtualFile moduleToImport) {
    return new JSModuleNameInfoImpl(rootPath, rootCandidate, moduleToImport, myPlace, myExtensions, myConfiguration.forceExtension());
  }

  /**
   * @param candidateWithNodeResolution whether processing modulefile and module name with node resolution
   * @param processor where will be processed values
   */
  protected final void processDirectModuleNames(boolean candidateWithNodeResolution, @NotNull Processor<JSModuleNameInfo> processor) {
    // Node resolution candidates are tried before the plain file path, and a false result from
    // either step stops the whole search, including the plain path below.
    if (candidateWithNodeResolution && useNodeResolution()) {
      if (!processForNodeResolutionSymlinks(processor)) {
        return;
      }
      if (!processModuleFileWithNodeResolution(processor)) {
        return;
      }
    }

    processForModuleFile(processor, myFileToImport, myFileToImport);
  }

  protected boolean processForNodeResolutionSymlinks(@NotNull Processor<? super JSModuleNameInfo> processor) {
    // Symlink handling only applies to a plain file outside any node_modules directory; in every
    // other case the method returns true so that processing goes on.
    if (myFileToImport.isDirectory() || NodeModuleUtil.hasNodeModulesDirInPath(myFileToImport, ProjectUtil.guessProjectDir(myProject))) {
      return true;
    }

    VirtualFile placeRoot = NodeModuleUtil.getMainModuleRoot(myPlace);
    if (placeRoot == null) {
      return true;
    }

    VirtualFile importRoot = NodeModuleUtil.findMainModuleRoot(myProject, myFileToImport);

    // The file must live in a different main module root than the place, otherwise no linked
    // package is involved.
    if (importRoot == null || placeRoot.equals(importRoot)) {
      return true;
    }

    VirtualFile importPackageJson = PackageJsonUtil.findChildPackageJsonFile(importRoot);
    if(importPackageJson == null) {
      return true;
    }

    VirtualFile commonParent = VfsUtilCore.getCommonAncestor(placeRoot, importRoot);
    // When the import root is itself the common ancestor, the place lies inside the imported
    // package, so no link is looked for.
    if(commonParent == null || importRoot.equals(commonParent)) {
      return true;
    }

    PackageJsonData importData = PackageJsonUtil.getOrCreateData(importPackageJson);
    // The package name falls back to the directory name when package.json has no "name".
    String importPackageName = StringUtil.notNullize(importData.getName(), importRoot.getName());
    String pathFromImportRoot = VfsUtilCore.getRelativePath(myFileToImport, importRoot);
    if (pathFromImportRoot == null) {
      return true;
    }

    VirtualFile placeRootNodeModules = placeRoot.findChild("node_modules");
    // The place root's own node_modules is checked first, then the node_modules of the main module
    // that holds both roots.
    if(!processSymlinkForNodeModules(processor, getLinkedProject(importRoot, placeRootNodeModules, importPackageName))) {
      return false;
    }

    VirtualFile rootProject = NodeModuleUtil.findMainModuleRoot(myProject, commonParent);
    if(rootProject == null) {
      return true;
    }
    VirtualFile commonRootNodeModules = rootProject.findChild("node_modules");

    return processSymlinkForNodeModules(processor, getLinkedProject(importRoot, commonRootNodeModules, importPackageName));
  }


  /**
   * Process directory as node_modules
   * If passed file is directory as node module. Search file in linked directories by {@code resolveFileAsNpmPackage}
   * If passed file is file. Then use directory hierarchy for this file and try to find relative path in linked directory
   *
   * @param processor process for match linked path
   * @param linkedProject packages to resolve directory or file
   *
   * @return true if processing can continue
   */
  private boolean processSymlinkForNodeModules(@NotNull Processor<? super JSModuleNameInfo> processor, @Nullable JSSymlinkLinkedProject linkedProject) {
    if (linkedProject == null) {
      return true;
    }

    VirtualFile importRoot = linkedProject.getImportRoot();
    VirtualFile linkedPackage = linkedProject.getLinkedPackage();

    // Entry files of the linked package are mapped back to source files under the import root and
    // offered as the bare package name when they export the symbol.
    for (VirtualFile packageResolveFile : resolveFileAsNpmPackage(linkedPackage)) {
      if(packageResolveFile == null) {
        continue;
      }

      VirtualFile sourceFile = linkedProject.getSourceFileByLinkedFile(packageResolveFile);
      if (sourceFile != null && checkSymbolAndGetFile(sourceFile) != null) {
        if (!processor.process(createModuleNameInfo(linkedProject.getPackageName(), importRoot, sourceFile))) {
          return false;
        }
      }
    }

    // Then each file or directory between the import root and the file is offered as a path inside
    // the linked package, top to bottom.
    return processHierarchy(importRoot, (candidate, resolvedFile) -> {
      String path = linkedProject.getLinkedPath(candidate);
      if(path == null) {
        return true;
      }

      return processor.process(createModuleNameInfo(path, candidate, resolvedFile));
    });
  }

  /**
   * Trying resolve file with node module resolution. Search node_module package on every path in {@code myFileToImport} directories
   *
   * @param processor process matched module name relative to node module
   *
   * @return true if code completion can continue searching to create next path
   */
  private boolean processModuleFileWithNodeResolution(@NotNull Processor<JSModuleNameInfo> processor) {
    VirtualFile rootDirectory = myFileToImport.getParent();
    // The content root bounds the walk upwards, so directories outside the content root are never
    // offered.
    VirtualFile sourceRoot = ProjectFileIndex.getInstance(myProject).getContentRootForFile(rootDirectory);

    // nothing to do when the place file lies inside the import directory
    if (VfsUtilCore.isAncestor(rootDirectory, myPlaceFile, true)) {
      return true;
    }
    VirtualFile placeDirectory = myPlaceFile.getParent();
    if (placeDirectory == null) {
      return true;
    }

    return iterateParentDirectoriesForNodeResolution(processor, rootDirectory, placeDirectory, sourceRoot);
  }

  /**
   * Iterate from file which want to import and call {@code processForModuleFile} for every parent directory
   * Then module will check it's possible to reference this {@code myFileToImport} from {@code myPlaceFile} with relative path "../"
   *
   * @param processor callback to process relative path for every parent item
   * @param importDirectory which directory try to reference in place file
   * @param stopParent stop iterating when found this parent
   * @param skipParent also stop iterating when found this parent (the content root)
   *
   * @return true if processing can continue searching to create next path
   */
  private boolean iterateParentDirectoriesForNodeResolution(@NotNull Processor<JSModuleNameInfo> processor,
                                                            @NotNull VirtualFile importDirectory,
                                                            @NotNull VirtualFile stopParent,
                                                            @Nullable VirtualFile skipParent) {
    VirtualFile toIterateDirectory = importDirectory;
    // The walk goes from the imported file's directory upwards and stops at the place's directory
    // or the content root, whichever comes first; reaching the file system root also ends it.
    while (toIterateDirectory != null) {
      if(skipParent != null && skipParent.equals(toIterateDirectory)) {
        break;
      }

      if (stopParent.equals(toIterateDirectory)) {
        break;
      }

      // A directory is only offered when it resolves, as an npm package, to the imported file or
      // to a file that exports the element.
      VirtualFile resolvedModuleFile = checkSymbolAndGetFile(toIterateDirectory);
      if (resolvedModuleFile != null) {
        if (!processForModuleFile(processor, toIterateDirectory, resolvedModuleFile)) {
          return false;
        }
      }

      toIterateDirectory = toIterateDirectory.getParent();
    }

    return true;
  }


  /**
   * Process directory or file with module name resolution: contributors, root paths and the path relative to {@code myPlaceFile}
   *
   * @param processor process matched module name relative to some directory
   * @param moduleFileOrDirectory file or directory to build the path for
   * @param resolvedModuleFile module file which {@code moduleFileOrDirectory} resolves to
   *
   * @return true if processing can continue
   */
  private boolean processForModuleFile(@NotNull Processor<JSModuleNameInfo> processor,
                                       VirtualFile moduleFileOrDirectory,
                                       VirtualFile resolvedModuleFile) {
    if(!processContributorsForModuleFile(processor, moduleFileOrDirectory, resolvedModuleFile)) {
      return false;
    }

    if(myConfiguration.isProcessRootPaths()) {
      JSModuleNameInfo rootModuleInfo = processRootPaths(moduleFileOrDirectory, resolvedModuleFile);
      if (rootModuleInfo != null && !processor.process(rootModuleInfo)) {
        return false;
      }
    }

    // The relative path is built with '/' whatever the platform, and gets a "./" prefix below so
    // that it is not read as a package name, for example "lib/a" becomes "./lib/a".
    String externalModuleName = VfsUtilCore.findRelativePath(myPlaceFile, moduleFileOrDirectory, '/');
    // fall back to the imported file itself
    if (externalModuleName == null) {
      externalModuleName = VfsUtilCore.findRelativePath(myPlaceFile, myFileToImport, '/');
      if (externalModuleName == null) externalModuleName = myFileToImport.getName();
      moduleFileOrDirectory = myFileToImport;
      resolvedModuleFile = myFileToImport;
    }
    // Paths that already start with "." such as "../a" keep their form.
    if (!externalModuleName.startsWith(".") && !externalModuleName.startsWith(File.separator)) {
      externalModuleName = "./" + externalModuleName;
    }

    return processor.process(createModuleNameInfo(externalModuleName, moduleFileOrDirectory, resolvedModuleFile));
  }

  /**
   * @see JSModuleReferenceContributor
   */
  private boolean processContributorsForModuleFile(@NotNull Processor<JSModuleNameInfo> processor,
                                                   @NotNull VirtualFile moduleFileOrDirectory,
                                                   @NotNull VirtualFile resolvedModuleFile) {
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.getSortedExtensions()) {
      if (contributor.isApplicable(myPlace)) {
        // Contributors are queried in their sorted order, and invalid results are skipped and not
        // passed to the processor.
        JSModuleNameInfo contributorModulePath = contributor.getModuleInfo(myConfiguration, moduleFileOrDirectory, resolvedModuleFile);
        if (contributorModulePath != null && contributorModulePath.isValid()) {
          boolean isNext = processor.process(contributorModulePath);
          if (!isNext) {
            return false;
          }
        }
      }
    }

    return true;
  }


  /**
   * Get path to {@code what} relative to {@code forFile}
   * @param what which file to get relative path for
   * @param resolvedWhat module file which {@code what} resolves to
   * @param forFile resolve relative path against this file
   * @return relative path of {@code what} for {@code forFile}
   */
  @Nullable
  protected JSModuleNameInfo getPathForRoot(@NotNull VirtualFile what, @NotNull VirtualFile resolvedWhat, @NotNull VirtualFile forFile) {
    String path = VfsUtilCore.findRelativePath(forFile, what, '/');
    if (path == null) path = VfsUtilCore.findRelativePath(forFile, myFileToImport, '/');
    if (path == null) return null;

    return createModuleNameInfo(path, what, resolvedWhat);
  }

  protected boolean useNodeResolution() {
    return JSCodeStyleSettings.isUseNodeResolution(myPlace);
  }

  /**
   * Build list of items which will be suggested to import on {@code myFileToImport} in {@code myPlaceFile}
   */
  public final void processModuleNames(@NotNull Processor<JSModuleNameInfo> processor) {
    // Existing imports that already provide the symbol are offered before any new path, and their
    // result can end the search.
    if (!processExistingImports(processor)) {
      return;
    }
    processModuleNamesWithoutExistingImports(processor);
  }

  public void processModuleNamesWithoutExistingImports(@NotNull Processor<JSModuleNameInfo> processor) {
    processDirectModuleNames(true, processor);
  }

  protected boolean processExistingImports(@NotNull Processor<JSModuleNameInfo> processor) {
    // Only JS elements are resolved against existing imports.
    if (!myConfiguration.useExistingImports() || !(myElementToImport instanceof JSElement)) {
      return true;
    }

    PsiFile elementToExportFile = myElementToImport.getContainingFile();
    VirtualFile elementToExportVFile = elementToExportFile.getVirtualFile();
    boolean isLibraryFile = JSLibraryUtil.isProbableLibraryFile(elementToExportVFile, myProject);

    List<ES6ImportDeclaration> declarations = ES6ImportPsiUtil.getImportDeclarations(myPlaceModule);
    Set<PsiElement> visitedModules = new THashSet<>();
    for (ES6ImportDeclaration declaration : declarations) {
      ES6FromClause clause = declaration.getFromClause();
      Collection<PsiElement> objects = clause == null ? Collections.emptyList() : clause.resolveReferencedElements();
      for (PsiElement object : objects) {
        // A module seen twice ends the scan of this declaration's resolved elements, not only that
        // element.
        if (!visitedModules.add(object)) {
          break;
        }

        if (!(object instanceof JSFile)) {
          continue;
        }

        VirtualFile virtualFile = ((JSFile)object).getVirtualFile();
        // An import is reused only if it is on the same side of the library boundary as the
        // element, library or project; a mismatch ends the scan of this declaration.
        if (JSLibraryUtil.isProbableLibraryFile(virtualFile, myProject) != isLibraryFile) {
          break;
        }

        ResolveResult result = ES6CreateImportUtil.resolveSymbolInModule((JSElement)myElementToImport, myPlace, (JSFile)object);
        if(result != null) {
          // The import path is reused exactly as written in the from clause, without quotes.
          String path = JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(clause.getReferenceText()));
          return processor.process(createModuleNameInfo(path, virtualFile, virtualFile));
        }
      }
    }

    return true;
  }

  @NotNull
  public static Processor<JSModuleNameInfo> createSearchProcessor(@NotNull Ref<? super JSModuleNameInfo> result,
                                                                  @NotNull String[] excludedNames,
                                                                  @Nullable VirtualFile context) {
    // Excluded names without "*" are matched exactly; those with "*" are joined into one glob
    // pattern.
    boolean hasExcludedNames = !(excludedNames.length == 0);
    Set<String> names = hasExcludedNames ? new HashSet<>() : Collections.emptySet();
    Collection<String> patterns = hasExcludedNames ? ContainerUtil.newSmartList() : Collections.emptyList();
    for (String excludedName : excludedNames) {
      if (!excludedName.contains("*")) {
        names.add(excludedName);
      }
      else {
        patterns.add(excludedName);
      }
    }

    Pattern excludeNamePattern = createExcludeNamePattern(context, patterns);

    // The processor keeps the first valid, not excluded result and returns false to stop the
    // search; being called again after that means a caller ignored the stop value.
    return info -> {
      if (!info.isValid() || hasExcludedNames && isExcludedName(names, excludeNamePattern, info)) {
        return true;
      }

      if (result.get() != null) {
        LOGGER.error("Processor wasn't stop properly. Please make sure that all places use the returned value for stop");
        return false;
      }
      result.set(info);

      return false;
    };
  }

  public static boolean isExcludedName(@NotNull Set<String> names, @Nullable Pattern excludeNamePattern, @NotNull JSModuleNameInfo info) {
    String pathValue = info.getModuleName();
    if (names.contains(pathValue)) return true;
    if (excludeNamePattern == null) return false;
    return JSPathMappingsUtil.checkMappingPattern(pathValue, excludeNamePattern);
  }

  @Nullable
  public static Pattern createExcludeNamePattern(@Nullable VirtualFile context, Collection<String> patterns) {
    if(patterns.isEmpty()) {
      return null;
    }

    String text = TypeScriptConfigUtil.getRegularExpressionForGlobPattern(patterns, "", TypeScriptConfigUtil.WildCardType.EXCLUDE);
    return JSPathMappingsUtil.createMappingPattern(text, context);
  }

  //check symbol is exported in file (or it's index.ts file) and return resolved file
  @Nullable
  protected final VirtualFile checkSymbolAndGetFile(@NotNull VirtualFile mayBeNodeModule) {
    // the imported file itself needs no further checks
    if (mayBeNodeModule.equals(myFileToImport)) {
      return mayBeNodeModule;
    }

    Collection<VirtualFile> resolvedFiles = Collections.singleton(mayBeNodeModule);
    // resolve destination directory as npm package
    if (mayBeNodeModule.isDirectory()) {
      resolvedFiles = resolveFileAsNpmPackage(mayBeNodeModule);
    }
    if (resolvedFiles.isEmpty()) {
      return null;
    }

    // try to find "myFileToImport" in resolved packages
    VirtualFile foundItem = ContainerUtil.find(resolvedFiles, el -> el.equals(myFileToImport));
    if (foundItem != null) {
      return foundItem;
    }

    // otherwise check whether one of the resolved files exports the element to import,
    // e.g. an index.ts file which re-exports it
    if (myElementToImport == null) {
      return null;
    }
    for (VirtualFile resolvedFile : resolvedFiles) {
      if(ES6CreateImportUtil.checkSymbolInFile(myProject, resolvedFile, myElementToImport, myPlace)) {
        return resolvedFile;
      }
    }
    return null;
  }

  @NotNull
  protected Collection<VirtualFile> resolveFileAsNpmPackage(@NotNull VirtualFile pathFile) {
    // The dialect of the element to import decides the resolver; the place is used when there is
    // no element.
    return ContainerUtil.createMaybeSingletonList(resolveAsNpmPackage(pathFile, myElementToImport == null ? myPlace : myElementToImport));
  }

  @Nullable
  private VirtualFile resolveAsNpmPackage(@NotNull VirtualFile pathFile, @NotNull PsiElement context) {
    NodeModuleDirectorySearchProcessor processor;
    if (DialectDetector.isTypeScript(context)) {
      processor = new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(myProject);
    }
    else {
      processor = NodeModuleDirectorySearchProcessor.PROCESSOR;
    }
    return JSExactFileReference.resolveForNpmPackages(pathFile, processor);
  }

  /**
   * Take {@code moduleFile} and build relative path to resource directories, module source roots or the content root
   */
  @Nullable
  private String getPathRelativeToRoots(@NotNull VirtualFile moduleFile) {
    WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(myProject);
    if (pathsConfiguration != null) {
      // Resource directories come first, then module source roots, then the content root of the
      // place file; the first path found wins.
      String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, pathsConfiguration.getResourceDirectories(), false);
      if (path != null) {
        return path;
      }
    }

    Module module = ModuleUtilCore.findModuleForPsiElement(myPlace);
    if (module != null) {
      ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
      VirtualFile[] sourceRoots = rootManager.getSourceRoots();
      if (sourceRoots.length > 0) {
        String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, ContainerUtil.newArrayList(sourceRoots), false);
        if (path != null) {
          return path;
        }
      }
    }

    ProjectRootManager rootManager = ProjectRootManager.getInstance(myProject);
    VirtualFile contentRoot = rootManager.getFileIndex().getContentRootForFile(myPlaceFile);
    return contentRoot != null ? VfsUtilCore.findRelativePath(contentRoot, moduleFile, '/') : null;
  }

  @Nullable
  protected final NodeModuleUtil.NodeModuleStructure getNodeModuleStructureForImportedFile() {
    return NodeModuleUtil.getNodeModuleStructure(myProject, myFileToImport);
  }

  @NotNull
  protected JSModuleNameInfo createNodeModuleNameInfo(@NotNull NodeModuleUtil.NodeModuleStructure structure,
                                                      @NotNull VirtualFile moduleOrFileToImport,
                                                      @NotNull VirtualFile resolvedFile) {
    String moduleName = getNodeModulePath(structure.moduleDirectory, structure.directoryToCalcModuleName, moduleOrFileToImport);
    return createModuleNameInfo(moduleName, moduleOrFileToImport, resolvedFile);
  }

  @Nullable
  protected JSModuleNameInfo getModuleNameForMapping(@NotNull VirtualFile baseUrl,
                                                     JSModulePathSubstitution substitution,
                                                     @NotNull String mapping) {
    String pattern = substitution.getPattern();
    if (StringUtil.isEmpty(pattern)) {
      return null;
    }

    // skip the catch-all mapping
    if ("*".equals(pattern) && ("*".equals(mapping) || "./*".equals(mapping))) {
      return null;
    }

    mapping = FileUtil.toSystemIndependentName(mapping);
    if (mapping.isEmpty()) {
      return null;
    }

    VirtualFile placeDirectory = myPlaceFile.getParent();
    // An exact mapping names one file or directory; it is offered under the pattern itself when it
    // leads to the imported file or a file exporting the element.
    if (substitution.isExact()) {
      VirtualFile pathFile = getPossibleFileWithExtension(baseUrl, mapping);
      if (pathFile != null) {
        VirtualFile file = isFromNestedDirectory(pathFile, myFileToImport) ? checkSymbolAndGetFile(pathFile) : null;
        if (file == null) return null;

        // an index file in the place's own directory is not suggested
        if (Objects.equals(placeDirectory, file.getParent()) && isIndexFile(file)) {
          return null;
        }

        // the mapped file may import the place file, which would make a circular import
        if (checkCircularDependency(file)) return null;

        return createModuleNameInfo(pattern, pathFile, file);
      }

      return null;
    }

    VirtualFile startDirectory = baseUrl;
    // A wildcard mapping starts matching from the directory given by its prefix, resolved against
    // baseUrl unless absolute.
    String pathPrefix = substitution.getPathPrefix(mapping);
    if (pathPrefix != null) {
      String substitutionPrefix = pathPrefix;
      startDirectory = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, substitutionPrefix);
    }
    if (startDirectory == null) return null;

    List<VirtualFile> parents = collectParents(myFileToImport, startDirectory);
    if (parents.isEmpty()) return null;

    // When configured, a place inside the mapped directory gets no mapped path, so a relative path
    // is used.
    if (myConfiguration.relativeForSamePathMappings() && isPlaceFromSamePaths(startDirectory)) {
      return null;
    }

    String partOfString = substitution.getMappedString(mapping);
    // Parents are tried from the start directory down to the file, so the shortest matching path
    // is found first.
    for (VirtualFile pathFile : ContainerUtil.reverse(parents)) {
      if (pathFile.equals(placeDirectory)) continue;

      String stringToCheckPattern = VfsUtilCore.findRelativePath(startDirectory, pathFile, '/');
      if (StringUtil.isEmpty(stringToCheckPattern)) continue;

      JSModulePattern pathSubstitution =
        JSPathMappingsUtil.createPatternForString(partOfString, substitution.canStartWith());
      // A leading "/" is added when the mapping had a prefix, so the relative path lines up with
      // the pattern built from the mapped string.
      String extraPrefix = (pathPrefix != null ? "/" : "");
      Pair<JSModulePattern, String> matchedStar =
          JSPathMappingsUtil.findMaxElementByPaths(extraPrefix + stringToCheckPattern, ContainerUtil.createMaybeSingletonList(pathSubstitution));
      if (matchedStar == null) continue;

      VirtualFile file = checkSymbolAndGetFile(pathFile);
      if (file != null) {
        // The first element is the directory or file and the second the resolved file, in the
        // same order as the other createModuleNameInfo calls.
        return createModuleNameInfo(substitution.applyPattern(matchedStar.second), pathFile, file);
      }
    }

    return null;
  }

  private boolean checkCircularDependency(@NotNull VirtualFile resolvedModuleFile) {
    TypeScriptFileExportsImpl exports = TypeScriptFileExportsImpl.create(myProject, myConfiguration.getTsConfig(), resolvedModuleFile);
    TypeScriptImportGraph graph = new TypeScriptImportGraph(exports);
    return graph.containsFile(myPlaceFile);
  }

  private static boolean isIndexFile(@NotNull VirtualFile file) {
    // Any extension counts, e.g. "index.ts" and "index.js".
    return file.getName().startsWith("index.");
  }

  /**
   * Check whether the place file lies inside {@code startDirectory}
   */
  private boolean isPlaceFromSamePaths(@NotNull VirtualFile startDirectory) {
    return VfsUtilCore.isAncestor(startDirectory, myPlaceFile, true);
  }

  /**
   * Get file that can be equals to {@code mapping}
   *
   * @return already existing file if this mapping is possible
   */
  @Nullable
  private VirtualFile getPossibleFileWithExtension(@NotNull VirtualFile baseUrl, @NotNull String mapping) {
    // A mapping that already ends in a known extension is used as is; otherwise each extension is
    // tried, longest first, and finally the bare mapping, which may be a directory.
    if (JSFileReference.findExtension(mapping, myExtensions) != null) {
      // file already with extension
      return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
    }

    for (String extension : myExtensions) {
      VirtualFile possibleFile = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping + extension);
      if (possibleFile != null) {
        return possibleFile;
      }
    }

    // directory with index.ts
    return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
  }

  /**
   * Check reference for parent directory or for file
   *
   * @param parentFile it can be directory file or just a file. If file, then it will use as directory
   * @param dstFile file to reference
   *
   * @return true if {@code dstFile} can be referenced from {@code parentFile}
   */
  private static boolean isFromNestedDirectory(VirtualFile parentFile, VirtualFile dstFile) {
    if (parentFile.equals(dstFile)) {
      return true;
    }
    // A file stands for its directory, so its siblings and their children also count as nested.
    if (!parentFile.isDirectory()) {
      parentFile = parentFile.getParent();
    }
    return VfsUtilCore.isAncestor(parentFile, dstFile, false);
  }

  protected final boolean processModuleNameUsingNodeModules(@NotNull Processor<JSModuleNameInfo> processor) {
    NodeModuleUtil.NodeModuleStructure structure = getNodeModuleStructureForImportedFile();
    if (structure == null) return true;

    boolean isNext = processModuleUsingNodeModules(processor, structure);
    if (!isNext) {
      return false;
    }

    // continue only if the place file itself lies in node_modules
    return NodeModuleUtil.hasNodeModulesDirInPath(myPlaceFile, null);
  }

  protected abstract boolean processModuleUsingNodeModules(@NotNull Processor<JSModuleNameInfo> processor,
                                                  @NotNull NodeModuleUtil.NodeModuleStructure structure);

  @Nullable
  protected static String getNodeModulePath(@NotNull VirtualFile moduleDirectory,
                                            @NotNull VirtualFile directoryToCalcModuleName,
                                            @NotNull VirtualFile moduleOrFileToImport) {
    String moduleName = VfsUtilCore.findRelativePath(directoryToCalcModuleName, moduleOrFileToImport, '/');
    if (moduleName == null) return null;
    // Under a types directory a scoped package directory like "scope__name" is turned back into
    // its scoped form; the "__" must not be at index 0.
    if (NodeModuleUtil.isTypesDir(directoryToCalcModuleName)) {
      String packageName = moduleDirectory.getName();
      if (!moduleName.startsWith(packageName)) return moduleName;

      int doubleUnderscoreInd = packageName.indexOf("__");
      if (doubleUnderscoreInd <= 0) return moduleName;

      String conventedName = ES6CreateImportUtil.convertScopedTypesName(packageName);
      // already converted name - no need to do something
      if (conventedName.equals(packageName)) return moduleName;

      // The rest after the directory name is kept, e.g. "scope__pkg/sub" becomes the converted
      // name followed by "/sub".
      String subPath = moduleName.substring(packageName.length());
      return conventedName + subPath;
    }

    return moduleName;
  }

  /**
   * Do for every child top-to-bottom
   *
   * @param parentToStop how deep have to get {@code myFileToImport}
   * @param parentFileProcessor process every parent file
   */
  protected boolean processHierarchy(@NotNull VirtualFile parentToStop,
                                     @NotNull PairFunction<? super VirtualFile, ? super VirtualFile, Boolean> parentFileProcessor) {
    return processElements(ContainerUtil.reverse(collectParents(myFileToImport, parentToStop)), parentFileProcessor);
  }

  protected boolean processElements(@NotNull List<VirtualFile> elementsToProcess,
                                    @NotNull PairFunction<? super VirtualFile, ? super VirtualFile, Boolean> fileProcessor) {
    for (VirtualFile current : elementsToProcess) {
      ProgressManager.checkCanceled();

      VirtualFile resolved = checkSymbolAndGetFile(current);
      if (resolved == null) continue;

      boolean isContinue = fileProcessor.fun(current, resolved);
      if (!isContinue) return false;
    }

    return true;
  }

  /**
   * Collect parents from {@code dstFile} hierarchy to {@code parentToStop}
   */
  @NotNull
  protected static List<VirtualFile> collectParents(@NotNull VirtualFile dstFile, @NotNull VirtualFile parentToStop) {
    // The list runs from the file upwards and excludes parentToStop; it is empty when parentToStop
    // is not an ancestor.
    List<VirtualFile> parents = ContainerUtil.newArrayList(dstFile);

    boolean hasParent = false;
    VirtualFile parent = dstFile.getParent();
    while (parent != null) {
      ProgressManager.checkCanceled();

      if (parentToStop.equals(parent)) {
        hasParent = true;
        break;
      }
      parents.add(parent);
      parent = parent.getParent();
    }

    if (!hasParent) return Collections.emptyList();
    return parents;
  }

  @Nullable
  protected JSSymlinkLinkedProject getLinkedProject(@NotNull VirtualFile importRoot, @Nullable VirtualFile nodeModules, @Nullable String packageName) {
    VirtualFile linkedPackage = getLinkedPackage(importRoot, nodeModules, packageName);
    if(linkedPackage == null) {
      return null;
    }

    return new JSSymlinkLinkedProject(importRoot, linkedPackage, packageName);
  }

  @Nullable
  public final JSModuleNameInfo resolveMappingsForBaseUrl(@NotNull VirtualFile baseUrl,
                                                    @NotNull Collection<? extends JSModulePathSubstitution> mappings) {
    return resolveMappingsForBaseUrl(Collections.singleton(baseUrl), mappings);
  }

  @Nullable
  public final JSModuleNameInfo resolveMappingsForBaseUrl(@NotNull Collection<VirtualFile> baseUrls,
                                                    @NotNull Collection<? extends JSModulePathSubstitution> mappings) {
    if(!myConfiguration.usePathMappings()) {
      return null;
    }

    // keep the best result over all mappings and base urls, see shouldUseNewMapping
    JSModuleNameInfo result = null;
    String resultMapping = null;
    for (JSModulePathSubstitution pathSubstitution : mappings) {
      for (String resolvedMapping : pathSubstitution.getMappings()) {
        if (StringUtil.isEmpty(resolvedMapping)) continue;

        for (VirtualFile baseUrl : baseUrls) {
          JSModuleNameInfo possibleMapping = getModuleNameForMapping(baseUrl, pathSubstitution, resolvedMapping);
          if(possibleMapping == null) {
            continue;
          }

          if(shouldUseNewMapping(result, resultMapping, possibleMapping, resolvedMapping)) {
            result = possibleMapping;
            resultMapping = resolvedMapping;
          }
        }
      }
    }

    return result;
  }

  /**
   * Select better result between two existing processing
   * @param result previous best result which already processed and have matched path
   * @param previousMapping previous selected baseUrl mapping
   * @param possibleMapping new mapping processing result
   * @param resolvedMapping new mapping baseUrl
   *
   * @return true if this mapping must be selected to suggest in quick fix
   */
  private static boolean shouldUseNewMapping(@Nullable JSModuleNameInfo result,
                                             @Nullable String previousMapping,
                                             @NotNull JSModuleNameInfo possibleMapping,
                                             @NotNull String resolvedMapping) {
    // A mapping that is a prefix of the previous one loses, a mapping that extends it wins, and
    // otherwise the shorter module path wins; ties keep the earlier result.
    if(result == null || previousMapping == null) return true;

    String resolvedMappingPath = resolvedMapping;
    if(!previousMapping.equals(resolvedMappingPath)) {

      // check mapping path
      // for example if previous mapping is "node_modules/extra/lib" and new is "node_modules/extra"
      // that reference will not be prefer
      if(previousMapping.startsWith(resolvedMappingPath)) {
        return false;
      }
      // for example if previous mapping is "node_modules/extra" and new is "node_modules/extra/lib"
      // that reference will be prefer
      else if (resolvedMappingPath.startsWith(previousMapping)) {
        return true;
      }
    }

    // prefer the shorter path
    return result.getPath().length() > possibleMapping.getPath().length();
  }

  /**
   * Use symlinks to resolve path to compare actual file paths and underlying symlinks
   */
  @Nullable
  protected static VirtualFile getLinkedPackage(@NotNull VirtualFile importRoot, @Nullable VirtualFile nodeModules,
                                                @Nullable String packageName) {
    if (packageName == null || nodeModules == null) return null;

    VirtualFile linkedPackage = nodeModules.findFileByRelativePath(packageName);
    // The package under node_modules must be a different file whose canonical path is the import
    // root, that is, a symlink to it.
    if (linkedPackage == null || importRoot.equals(linkedPackage)) return null;
    VirtualFile canonicalFile = linkedPackage.getCanonicalFile();
    if (!Objects.equals(canonicalFile, importRoot)) {
      return null;
    }

    return linkedPackage;
  }

}
