/*
 * Tracks the tsconfig and jsconfig files of a project and answers two questions: which config
 * governs a source file, and which files that source file may see. The lists of config files are
 * cached values rebuilt from file indexes and invalidated by VFS structure changes, project root
 * changes and the config files themselves. Each rebuild of the TypeScript list bumps a shared
 * modification tracker and notifies the library updater and the listeners. Visibility is decided
 * by getFilterId, which uses library id sets or the import graphs of parent configs that contain
 * the scope file; isAccessible memoizes each answer per pair of file ids.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptConfigGraphCache;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptImportGraph;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootModificationTracker;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ConcurrentIntObjectMap;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigServiceImpl implements TypeScriptConfigService, JSConfigService {
  /**
   * Shared empty result from getPreferableIncludeParentGraphs when no candidate graph contains the
   * scope file; getFilterId checks its length and falls back to the scope file's own graph.
   */
  private static final TypeScriptImportGraph[] EMPTY_GRAPH_ARRAY = new TypeScriptImportGraph[0];
  @NotNull
  private final Project myProject;
  @NotNull
  private final CachedValue<List<VirtualFile>> myTypeScriptConfigs;
  @NotNull
  private final CachedValue<List<VirtualFile>> myJSConfigs;
  /**
   * Memo for isAccessible, keyed first by the scope file id and then by the referenced file id.
   * The outer map is created with soft values, so memory pressure can drop all entries for a
   * scope.
   */
  private final CachedValue<ConcurrentIntObjectMap<ConcurrentIntObjectMap<Boolean>>> myFilesMappings;
  /**
   * Bumped at the start of every rebuild of the TypeScript config list; getTracker returns it and
   * every per-file tracker adds it in.
   */
  private final SimpleModificationTracker myVirtualConfigFilesTracker = new SimpleModificationTracker();
  @Nullable
  private final TypeScriptConfigLibraryUpdater myUpdater;
  @NotNull
  private final TypeScriptConfigGraphCache myConfigGraphCache;
  private final Collection<TypeScriptConfigsChangedListener> myListeners =
    ContainerUtil.createLockFreeCopyOnWriteList();
  @NotNull
  private final PsiManager myManager;
  private final TypeScriptLibraryProvider myLibraryProvider;

  public TypeScriptConfigServiceImpl(@NotNull Project project,
                                     @Nullable TypeScriptConfigLibraryUpdater updater,
                                     @NotNull PsiManager manager,
                                     @NotNull TypeScriptLibraryProvider libraryProvider,
                                     @NotNull TypeScriptConfigGraphCache configGraphCache) {
    this.myProject = project;
    this.myUpdater = updater;
    this.myConfigGraphCache = configGraphCache;
    this.myManager = manager;
    this.myLibraryProvider = libraryProvider;
    this.myTypeScriptConfigs =
      CachedValuesManager.getManager(this.myProject).createCachedValue(new TypeScriptCachedConfigsProvider(), false);
    this.myJSConfigs =
      CachedValuesManager.getManager(this.myProject).createCachedValue(new JSCachedConfigsProvider(), false);
    // Whenever the type invalidation dependency changes, the mapping cache is replaced by a fresh
    // empty map, discarding every memoized answer.
    this.myFilesMappings = CachedValuesManager.getManager(this.myProject).createCachedValue(
      () -> CachedValueProvider.Result.create(ContainerUtil.createConcurrentIntObjectSoftValueMap(),
                                              JSTypeUtils.getTypeInvalidationDependency()),
      false);
  }

  private void beforeUpdate() {
    myVirtualConfigFilesTracker.incModificationCount(); //reload configs files
  }

  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile referenced) {
    // A file always sees itself, and this is checked before the dumb-mode shortcut and the memo.
    if (scope.equals(referenced)) {
      return true;
    }
    // While indexes are unavailable every reference is reported accessible, so the graph
    // computation is never reached in dumb mode.
    if (!isEnabled() || DumbService.isDumb(myProject)) {
      return true;
    }
    // Only files with ids can be memoized; any other pair is computed directly each time.
    if (scope instanceof VirtualFileWithId && referenced instanceof VirtualFileWithId) {
      ConcurrentIntObjectMap<ConcurrentIntObjectMap<Boolean>> filesRefsMap = myFilesMappings.getValue();
      int scopeId = ((VirtualFileWithId)scope).getId();
      ConcurrentIntObjectMap<Boolean> scopeFileMap = filesRefsMap.get(scopeId);
      if (scopeFileMap == null) {
        scopeFileMap = ContainerUtil.createConcurrentIntObjectMap();
        // putIfAbsent settles a race: if another thread stored a map first, that map is used so
        // both threads share one memo.
        ConcurrentIntObjectMap<Boolean> prevValue = filesRefsMap.putIfAbsent(scopeId, scopeFileMap);
        if (prevValue != null) {
          scopeFileMap = prevValue;
        }
      }
      int refId = ((VirtualFileWithId)referenced).getId();
      Boolean value = scopeFileMap.get(refId);
      // Two threads may both compute the same pair here; both store it and the last put wins.
      if (value == null) {
        value = isAccessibleImpl(scope, referenced);
        scopeFileMap.put(refId, value);
      }
      return value;
    }
    return isAccessibleImpl(scope, referenced);
  }

  @Override
  @NotNull
  public Condition<VirtualFile> getAccessScope(@NotNull VirtualFile scope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The opposite of isAccessible: here dumb mode yields an empty scope, while isAccessible
    // answers true before reaching this path.
    if (DumbService.isDumb(myProject)) {
      return Conditions.alwaysFalse();
    }
    IntPredicate filterId = getFilterId(scope);
    return el -> filterId.contains(TypeScriptImportGraph.getFileId(el));
  }

  @Override
  @NotNull
  public IntPredicate getFilterId(@NotNull VirtualFile scope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (DumbService.isDumb(myProject)) {
      return el -> false;
    }
    // A library file is confined to its own library: if its id is in the set returned for true,
    // only that set is visible; otherwise the set for false is tried the same way.
    int currentFileId = TypeScriptImportGraph.getFileId(scope);
    TIntHashSet ids = myLibraryProvider.getLibrariesIds(true);
    if (ids.contains(currentFileId)) {
      return ids::contains;
    }
    TIntHashSet customIds = myLibraryProvider.getLibrariesIds(false);
    if (customIds.contains(currentFileId)) {
      return customIds::contains;
    }
    Collection<VirtualFile> configFiles = getConfigFiles();
    // With no tsconfig in the project, every file id passes.
    if (configFiles.isEmpty()) {
      return el -> true;
    }
    TIntHashSet libraries = myLibraryProvider.getEffectiveLibrariesIds();
    // Otherwise visible ids are the effective libraries plus the nodes of the parent-config graphs
    // that contain the scope file, or the cache's graph for the scope file when none do.
    TypeScriptImportGraph[] graphs = getPreferableIncludeParentGraphs(scope, configFiles);
    if (graphs.length == 0) {
      graphs = new TypeScriptImportGraph[]{myConfigGraphCache.getGraph(scope)};
    }
    TypeScriptImportGraph[] finalGraphs = graphs;
    // Libraries are tested first, then each captured graph in turn, stopping at the first match;
    // the arrays are fixed when the predicate is built.
    IntPredicate predicate = id -> {
      if (libraries.contains(id)) {
        return true;
      }
      for (TypeScriptImportGraph graph : finalGraphs) {
        if (graph.containsId(id)) {
          return true;
        }
      }
      return false;
    };
    return predicate;
  }

  private boolean isAccessibleImpl(@NotNull VirtualFile scope, @NotNull VirtualFile file) {
    return getAccessScope(scope).value(file);
  }

  @Override
  @Nullable
  public TypeScriptConfig getPreferableConfig(@NotNull VirtualFile scopeFile) {
    // configs is a mutable copy because candidate configs that fail are removed from it; files is
    // the cached list, used only for the first lookup.
    Collection<VirtualFile> configs = new ArrayList<>(getConfigFiles());
    List<VirtualFile> files = getConfigFiles();
    Collection<? extends VirtualFile> preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigFiles(scopeFile, files);
    // Each pass parses a batch of candidates, drops unparsable ones, and returns the first whose
    // graph includes scopeFile. A failing batch is removed and the lookup is repeated on the
    // remaining configs.
    while (!preferableConfigs.isEmpty()) {
      Optional<? extends TypeScriptConfig> preferable =
        StreamEx.of(preferableConfigs).map(this::parseConfigFile).nonNull().filter(el -> configGraphIncludesFile(scopeFile, el)).findFirst();
      if (preferable.isPresent()) {
        return preferable.get();
      }
      configs.removeAll(preferableConfigs);
      preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigFiles(scopeFile, configs);
      if (!preferableConfigs.isEmpty()) {
        continue;
      }
      // When no parent candidate is left but exactly one config remains, that config is tried even
      // though it is not a parent. If it also fails, configs becomes empty and the next pass
      // breaks with null.
      if (configs.size() == 1) {
        preferableConfigs = configs;
      }
      else {
        break;
      }
    }
    return null;
  }

  @Override
  public boolean configGraphIncludesFile(@NotNull VirtualFile file, @NotNull TypeScriptConfig tsConfig) {
    return myConfigGraphCache.isConfigInclude(file, tsConfig);
  }

  @NotNull
  private TypeScriptImportGraph[] getPreferableIncludeParentGraphs(@NotNull VirtualFile scopeFile,
                                                                   @NotNull Collection<VirtualFile> configs) {
    // With no configs the scope file's own graph is returned, so this case never yields an empty
    // array.
    if (configs.isEmpty()) {
      TypeScriptImportGraph graph = myConfigGraphCache.getGraph(scopeFile);
      TypeScriptImportGraph[] graphs = {graph};
      return graphs;
    }
    // A lone config is tested without the parent lookup, so it can apply to files outside its
    // directory as long as its graph includes them.
    if (configs.size() == 1) {
      return getIncludeGraphs(scopeFile, getConfigs(configs));
    }
    Collection<? extends VirtualFile> preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigFiles(scopeFile, configs);
    if (!preferableConfigs.isEmpty()) {
      TypeScriptImportGraph[] graphs = getIncludeGraphs(scopeFile, getConfigs(preferableConfigs));
      if (graphs.length != 0) {
        return graphs;
      }
    }
    return EMPTY_GRAPH_ARRAY;
  }

  @NotNull
  private TypeScriptImportGraph[] getIncludeGraphs(@NotNull VirtualFile scopeFile, @NotNull Collection<? extends TypeScriptConfig> configs) {
    // The array is preallocated to the number of configs for map2Array; each graph is initialized
    // before containsFile is queried.
    TypeScriptImportGraph[] graphs = new TypeScriptImportGraph[configs.size()];
    TypeScriptImportGraph[] configGraphs =
      ContainerUtil.map2Array(configs, graphs, myConfigGraphCache::getGraph);
    for (TypeScriptImportGraph graph : configGraphs) {
      graph.initialize(true);
    }
    TypeScriptImportGraph[] includedGraphs = ContainerUtil
      .findAllAsArray(configGraphs, element -> isGraphIncludeFile(element, scopeFile));
    return includedGraphs;
  }

  @Override
  @Nullable
  public TypeScriptConfig getPreferableJSConfig(@NotNull VirtualFile scopeFile) {
    // A jsconfig is only a fallback: a tsconfig whose graph includes the file always wins.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TypeScriptConfig tsConfig = getPreferableConfig(scopeFile);
    if (tsConfig != null) {
      return tsConfig;
    }
    List<VirtualFile> configs = myJSConfigs.getValue();
    if (configs.isEmpty()) {
      return null;
    }
    // Only the single nearest jsconfig is considered, and only if its include pattern matches
    // scopeFile; there is no outward walk as in getPreferableConfig.
    VirtualFile parent = TypeScriptConfigUtil.getNearestParentConfigFile(scopeFile, configs);
    TypeScriptConfig config = parseConfigFile(parent);
    if (config == null) {
      return null;
    }
    TypeScriptFileImports structure = config.getConfigImportResolveStructure();
    return structure.includesInPattern(scopeFile) ? config : null;
  }

  private static boolean isGraphIncludeFile(@NotNull TypeScriptImportGraph el, @NotNull VirtualFile scopeFile) {
    return el.containsFile(scopeFile);
  }

  @Override
  public void addChangeListener(@NotNull TypeScriptConfigsChangedListener listener) {
    myListeners.add(listener);
  }

  @Override
  public boolean hasConfigs() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Reading the value may trigger a rebuild, which bumps the tracker and notifies listeners.
    Collection<VirtualFile> configs = myTypeScriptConfigs.getValue();
    return !configs.isEmpty();
  }

  @Override
  @Nullable
  public TypeScriptConfig parseConfigFile(@Nullable VirtualFile file) {
    return TypeScriptConfigBase.parseAndCacheConfig(file, myManager);
  }

  private void afterUpdate(@NotNull Collection<VirtualFile> configs) {
    if (myUpdater != null) {
      // In tests and headless runs the updater processes the config directories synchronously, so
      // results exist before this returns; otherwise the work is only queued.
      if (ApplicationManager.getApplication().isUnitTestMode() ||
          ApplicationManager.getApplication().isHeadlessEnvironment()) {
        myUpdater.processConfigsDirectory(configs);
      }
      else {
        myUpdater.queueToUpdate();
      }
    }
    // Listeners run inside the read action of the cached value computation.
    for (TypeScriptConfigsChangedListener listener : myListeners) {
      listener.afterUpdate(configs);
    }
  }

  @NotNull
  @Override
  public ModificationTracker getConfigTracker(@Nullable VirtualFile file) {
    if (file == null) {
      return myVirtualConfigFilesTracker;
    }
    // Without a governing config the global tracker is used alone.
    TypeScriptConfig config = getPreferableConfig(file);
    if (config == null) {
      return myVirtualConfigFilesTracker;
    }
    Collection<VirtualFile> dependencies = config.getDependencies();
    // The per-file count is the global count plus each dependency's modification count. For
    // example, 3 plus dependencies at 5 and 7 gives 15, and editing either dependency raises it.
    // The dependency collection is read once, here.
    ModificationTracker tracker = () -> {
      long result = myVirtualConfigFilesTracker.getModificationCount();
      for (VirtualFile dependency : dependencies) {
        result += dependency.getModificationCount();
      }
      return result;
    };
    return tracker;
  }

  @NotNull
  @Override
  public ModificationTracker getTracker() {
    return myVirtualConfigFilesTracker;
  }


  @Override
  public boolean isImplicitIncludedNodeModulesFile(@NotNull  Project project, @NotNull VirtualFile file, @NotNull VirtualFile topDirectory) {
    // Files under a types directory always count as implicitly included.
    if (NodeModuleUtil.isTypesDir(topDirectory)) {
      return true;
    }
    PsiFile psiFile = myManager.findFile(file);
    // For JS files that are not CommonJS modules, only the file that npm package resolution picks
    // from topDirectory counts. Any other PSI file, or a missing one, returns true.
    if (psiFile instanceof JSFile && !((JSFile)psiFile).isCommonJSModule()) {
      VirtualFile result = JSExactFileReference.resolveForNpmPackages(topDirectory, new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(project));
      return file.equals(result);
    }
    return true;
  }

  @Override
  @NotNull
  public Set<VirtualFile> getIncludedFiles(@NotNull VirtualFile file) {
    // Included files are the nodes of the graph the cache holds for this file.
    TypeScriptImportGraph graph = myConfigGraphCache.getGraph(file);
    Set<VirtualFile> nodes = graph.getNodes();
    return nodes;
  }

  @NotNull
  private List<TypeScriptConfig> getConfigs(@NotNull Collection<? extends VirtualFile> files) {
    if (files.isEmpty()) {
      return Collections.emptyList();
    }
    // Configs that fail to parse are dropped, so the result can be shorter than the input.
    return ContainerUtil.mapNotNull(files, this::parseConfigFile);
  }

  @Override
  @Deprecated
  @NotNull
  public List<TypeScriptConfig> getConfigs() {
    List<VirtualFile> files = myTypeScriptConfigs.getValue();
    return getConfigs(files);
  }

  @Override
  @NotNull
  public List<VirtualFile> getConfigFiles() {
    return myTypeScriptConfigs.getValue();
  }

  private abstract class CachedConfigsProvider implements CachedValueProvider<List<VirtualFile>> {

    @NotNull
    @Override
    public final Result<List<VirtualFile>> compute() {
      // The computation always runs under a read action, because the index queries in getFiles
      // need read access.
      return ReadAction.compute(this::computeInReadAction);

    }

    @NotNull
    protected Result<List<VirtualFile>> computeInReadAction() {
      // Dependencies are VFS structure changes, project root changes and every config found, so
      // editing, adding or removing a config invalidates the list. The +2 in the capacity accounts
      // for the two trackers.
      Collection<VirtualFile> configs = getFiles();
      Collection<Object> files = new HashSet<>(configs.size() + 2);
      files.add(VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
      files.add(ProjectRootModificationTracker.getInstance(myProject));
      ContainerUtil.addAll(files, configs);
      // Sorted by path so the order stays stable across rebuilds, whatever order the index
      // returns.
      List<VirtualFile> value = StreamEx.of(configs).sorted(Comparator.comparing(VirtualFile::getPath)).toList();
      return Result.create(value, files);
    }

    @NotNull
    protected abstract Collection<VirtualFile> getFiles();
  }

  private class TypeScriptCachedConfigsProvider extends CachedConfigsProvider {
    @NotNull
    @Override
    protected Collection<VirtualFile> getFiles() {
      // The tracker is bumped before the index query, so anything keyed on getTracker is
      // invalidated as soon as a rebuild starts.
      beforeUpdate();
      Collection<VirtualFile> configs = FileTypeIndex.getFiles(TypeScriptConfigFileType.INSTANCE, GlobalSearchScope.projectScope(myProject));
      return configs;
    }

    @NotNull
    @Override
    protected Result<List<VirtualFile>> computeInReadAction() {
      Result<List<VirtualFile>> result = super.computeInReadAction();
      // Listeners and the updater receive the sorted list that is being cached.
      afterUpdate(result.getValue());
      return result;
    }
  }

  private class JSCachedConfigsProvider extends CachedConfigsProvider {
    @NotNull
    @Override
    protected Collection<VirtualFile> getFiles() {
      // jsconfig files are found by exact file name. This provider neither bumps the tracker nor
      // notifies listeners.
      Collection<VirtualFile> configs =
        FilenameIndex.getVirtualFilesByName(myProject, "jsconfig.json", GlobalSearchScope.projectScope(myProject));
      return configs;
    }
  }
}
