/*
 * Tracks two sets of TypeScript declaration libraries for a project: a bundled set, and a current
 * set that is either that bundled instance or a non-bundled candidate, as isBundled reports. The
 * constructor picks the current set and subscribes reloadLibraries to the directory watcher. It
 * also starts an asynchronous refresh of the bundled files, which later installs a copy of the
 * bundled set. Queries read the two volatile fields without locking, while replacements happen in
 * write actions on the dispatch thread and are followed by a roots change. The libraries that
 * apply to a file come from the tsconfig options target, lib and noLib, or from the configured JS
 * dialect when no config exists.
 */
package com.intellij.lang.typescript.library;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;
import gnu.trove.TIntHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLibraryProviderImpl implements TypeScriptLibraryProvider {
  public static final Logger LOG = Logger.getInstance(TypeScriptLibraryProviderImpl.class);
  /**
   * Application-level property holding the bundled version last refreshed; a missing or different
   * value makes the next unforced call refresh.
   */
  private static final String TS_LIB_VERSION_KEY = "ts.lib.d.ts.version";

  @NotNull
  private final Project myProject;
  /**
   * Set once reloadBundledLibraries has installed the refreshed copy; until then, invalid bundled
   * files trigger a forced refresh instead of a warning.
   */
  private volatile boolean myBundledRefreshed;

  @NotNull
  private volatile TypeScriptLibraries myCurrentLibrary;
  @NotNull
  private volatile TypeScriptLibraries myBundledLibrary;

  /**
   * Records "3.5.2" before refreshing, so a later unforced call with the same stored value returns
   * at once. In unit test mode an unforced first run, where the stored key is null, only records
   * the version. Otherwise it marks the bundled files dirty recursively, refreshes them
   * (asynchronously outside tests) and then runs the callback.
   */
  private static void asyncRefreshBundledVersion(@NotNull final Runnable completeCallback, @NotNull TypeScriptLibraries bundled, boolean force) {
    String key = PropertiesComponent.getInstance().getValue(TS_LIB_VERSION_KEY);
    if (!force && "3.5.2".equals(key)) {
      return;
    }
    PropertiesComponent.getInstance().setValue(TS_LIB_VERSION_KEY, "3.5.2");
    boolean testMode = ApplicationManager.getApplication().isUnitTestMode();
    if (!force && testMode && key == null) {
      return;
    }

    LOG.info("Start refreshing typescript libraries");

    List<VirtualFile> list = VfsUtil.markDirty(true, true, VfsUtilCore.toVirtualFileArray(bundled.getFilesToRefresh()));
    // The second argument makes the refresh asynchronous except in tests; the third makes it
    // recursive.
    LocalFileSystem.getInstance().refreshFiles(list, !testMode, true, () -> {
      LOG.info("End refreshing typescript libraries");
      completeCallback.run();
    });
  }


  public TypeScriptLibraryProviderImpl(@NotNull Project project, @NotNull final TypeScriptServiceDirectoryWatcher watcher) {
    myBundledRefreshed = false;

    myProject = project;
    myBundledLibrary = new TypeScriptLibraries();
    // The current set is chosen before the listener and refresh below are set up, because both
    // compare against it.
    myCurrentLibrary = TypeScriptLibraryKt.getLibraryCandidate(project, myBundledLibrary);

    // A change in the watched service directory re-selects the current library set.
    watcher.addListener(this::reloadLibraries);

    asyncRefreshBundledVersion(this::reloadBundledLibraries, myBundledLibrary, false);
  }

  /**
   * Installs a copy of the bundled set after its files were refreshed. If the current set was the
   * bundled instance, it moves to the copy, so later identity checks between the two fields stay
   * meaningful.
   */
  private void reloadBundledLibraries() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    // The refresh callback can arrive after the project has been closed.
    if (myProject.isDisposed()) return;

    if (!myBundledRefreshed) {
      final TypeScriptLibraries oldLibrary = myBundledLibrary;
      final TypeScriptLibraries copy = oldLibrary.copy();

      WriteAction.run(() -> {
        myBundledLibrary = copy;

        // Identity, not equality: a non-bundled current set is left untouched.
        if (oldLibrary == myCurrentLibrary) {
          myCurrentLibrary = myBundledLibrary;
        }

        // Roots are recomputed only when the copy's modification id differs; tests skip it.
        if (myBundledLibrary.getModificationId() != oldLibrary.getModificationId() && !ApplicationManager.getApplication().isUnitTestMode()) {
          LOG.info("Refresh roots after updating typescript libraries");
          refreshRoots();
        }

        // Set inside the same write action as the swap, so readers never see the flag without the
        // new set.
        myBundledRefreshed = true;
      });
    }
  }

  /**
   * Fires a roots change whose runnable does nothing, only so that roots-based data picks up the
   * replaced library files; requires write access.
   */
  private void refreshRoots() {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true);
  }

  @Override
  @NotNull
  public Set<VirtualFile> getAllBundledLibraries() {
    Collection<VirtualFile> libs = myBundledLibrary.getAllLibs();
    // Invalid files are dropped, and may start a forced refresh of the bundled set.
    return asSet(filterAndRefreshIfRequiredBundled(libs));
  }

  @Override
  @NotNull
  public TIntHashSet getEffectiveLibrariesIds() {
    TypeScriptLibraries library = getEffectiveLibrary();
    return library.getAllIds();
  }

  @Override
  @NotNull
  public Set<VirtualFile> getAllCustomLibraries() {
    TypeScriptLibraries library = myCurrentLibrary;
    // Returns nothing when the current set is the bundled one, so bundled files are never reported
    // as custom.
    return library.isBundled() ? Collections.emptySet() : asSet(filterAndRefreshIfRequired(library.getAllLibs(), library));
  }

  @Override
  @NotNull
  public TIntHashSet getLibrariesIds(boolean bundled) {
    return bundled ? myBundledLibrary.getAllIds() : myCurrentLibrary.getAllIds();
  }

  @Override
  public Collection<VirtualFile> getCurrentLibraries() {
    TypeScriptLibraries library = getEffectiveLibrary();
    return filterAndRefreshIfRequired(library.getAllLibs(), library);
  }

  @Override
  @NotNull
  public GlobalSearchScope getFileTypeRestrictedScope(@NotNull GlobalSearchScope moduleAndLibraryScope, @NotNull VirtualFile file) {
    Collection<TypeScriptConfig> includes = getIncludeConfigs(file);

    TypeScriptLibraries library = getEffectiveLibrary();
    Collection<VirtualFile> tsLibs = filterAndRefreshIfRequired(getPredefinedLibrariesImpl(file, includes, library), library);

    GlobalSearchScope resultScope = moduleAndLibraryScope.uniteWith(GlobalSearchScope.filesScope(myProject, tsLibs));
    TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(myProject);
    if (!configService.hasConfigs()) {
      return GlobalSearchScope.getScopeRestrictedByFileTypes(resultScope, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY);
    }

    // Computed once per call and captured, so contains does not query the config service for each
    // file.
    final Condition<VirtualFile> accessScope = configService.getAccessScope(file);
    return new DelegatingGlobalSearchScope(resultScope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) {
          return false;
        }

        if (accessScope.value(file)) {
          return true;
        }

        return TypeScriptUtil.isTypeScriptFile(file);
      }
    };
  }

  @Override
  public boolean isLibraryFile(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }

    return myCurrentLibrary.includeFile(file);
  }

  @Override
  public boolean isLibraryOrBundledLibraryFile(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }

    // The bundled set is checked only when it is a separate instance, avoiding a second lookup on
    // the same set.
    return myCurrentLibrary.includeFile(file) || myBundledLibrary != myCurrentLibrary && myBundledLibrary.includeFile(file);
  }

  @Override
  public boolean isLibraryFileName(@NotNull String fileName) {
    return myCurrentLibrary.includeFileWithName(fileName);
  }

  /**
   * Re-selects the library candidate and installs it only when its modification id differs from
   * the current one, so an unchanged directory causes no roots change.
   */
  private void reloadLibraries() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    TypeScriptLibraries newLibraries = TypeScriptLibraryKt.getLibraryCandidate(myProject, myBundledLibrary);

    if (newLibraries.getModificationId() != myCurrentLibrary.getModificationId()) {
      WriteAction.run(() -> {
        myCurrentLibrary = newLibraries;
        refreshRoots();
      });
    }
  }

  @Override
  @Nullable
  public VirtualFile findLibraryByShortName(@NotNull String shortLibraryName) {
    return getEffectiveLibrary().getLibraryByName(shortLibraryName);
  }

  @NotNull
  private Collection<VirtualFile> filterAndRefreshIfRequiredBundled(@NotNull Collection<VirtualFile> libs) {
    // An invalid file here usually means the bundled files on disk changed since the last refresh.
    boolean hasInvalidFiles = VfsUtilCore.hasInvalidFiles(libs);

    if (hasInvalidFiles) {
      // Before the first refresh completes, each call with invalid files forces another refresh;
      // afterwards invalid files are only logged.
      if (!myBundledRefreshed) {
        asyncRefreshBundledVersion(this::reloadBundledLibraries, myBundledLibrary, true);
      } else {
        LOG.warn("Some of the typescript library files are invalidated after refresh");
      }
    }

    // The filtered result is a Set, which asSet then returns without copying.
    return hasInvalidFiles ? libs.stream().filter(VirtualFile::isValid).collect(Collectors.toSet()) : libs;
  }

  @NotNull
  private Collection<VirtualFile> filterAndRefreshIfRequired(@NotNull Collection<VirtualFile> libs, @NotNull TypeScriptLibraries library) {
    // Bundled libraries go through the refresh-aware path; other sets are only filtered.
    if (library.isBundled()) return filterAndRefreshIfRequiredBundled(libs);
    if (!VfsUtilCore.hasInvalidFiles(libs)) return libs;

    return libs.stream().filter(VirtualFile::isValid).collect(Collectors.toSet());
  }

  @Override
  @NotNull
  public Set<VirtualFile> getPredefinedLibraries(@NotNull VirtualFile file) {
    TypeScriptLibraries library = getEffectiveLibrary();
    return asSet(filterAndRefreshIfRequired(getPredefinedLibrariesImpl(file, getIncludeConfigs(file), library), library));
  }

  /**
   * With no configs, returns an empty list. With several, it parses the nearest parent config and
   * falls back to the first config when that parse yields null. A null parse of the first config
   * also gives an empty list.
   */
  @NotNull
  private Collection<TypeScriptConfig> getIncludeConfigs(@NotNull VirtualFile file) {
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(myProject);

    List<VirtualFile> files = service.getConfigFiles();

    if (files.size() == 0) {
      return Collections.emptyList();
    }

    // find nearest tsconfig from file
    if (files.size() > 1) {
      VirtualFile config = TypeScriptConfigUtil.getNearestParentConfigFile(file, files);
      TypeScriptConfig preferableConfig = service.parseConfigFile(config);

      if (preferableConfig != null) {
        return Collections.singleton(preferableConfig);
      }
    }

    return ContainerUtil.createMaybeSingletonList(service.parseConfigFile(files.get(0)));
  }

  @NotNull
  public Set<VirtualFile> getPredefinedLibrariesImpl(@NotNull VirtualFile file, @NotNull Collection<TypeScriptConfig> includes, @NotNull TypeScriptLibraries library) {
    if (includes.isEmpty()) {
      JSLanguageDialect configuredJSVersion = DialectDetector.getConfiguredJSVersion(file, myProject);
      // Without a config, the target follows the configured JS dialect: ES6 if it is ECMA6,
      // otherwise ES5.
      return getLibraries(configuredJSVersion.getOptionHolder().isECMA6
                          ? TypeScriptConfig.LanguageTarget.ES6
                          : TypeScriptConfig.LanguageTarget.ES5, Collections.emptyList(), library);
    }

    List<String> additionalLibs = null;
    TypeScriptConfig.LanguageTarget target = null;
    ThreeState noLib = ThreeState.UNSURE;

    for (TypeScriptConfig config : includes) {
      noLib = mergeFlags(noLib, config.noLib());

      if (!config.noLib() && config.getRawCompilerOption("lib") == null) {
        TypeScriptConfig.LanguageTarget tempTarget = getDefaultLibraryTarget(config);
        // On equal priority the earlier target is kept, because the comparison is <=.
        target = target != null && tempTarget.priority <= target.priority ? target : tempTarget;
      }

      Collection<String> names = config.getLibNames();
      if (!names.isEmpty()) {
        if (additionalLibs == null) {
          additionalLibs = ContainerUtil.newSmartList();
        }
        additionalLibs.addAll(names);
      }
    }

    // No libraries at all only if every config sets noLib.
    if (noLib == ThreeState.YES) {
      return Collections.emptySet();
    }

    return getLibraries(target, additionalLibs == null ? Collections.emptyList() : additionalLibs, library);
  }


  /**
   * UNSURE adopts the new value; otherwise the result is the AND, so one false makes it NO from
   * then on (YES with false gives NO).
   */
  private static ThreeState mergeFlags(@NotNull ThreeState state, boolean newValue) {
    return ThreeState.fromBoolean(state == ThreeState.UNSURE ? newValue : (state.toBoolean() && newValue));
  }

  @NotNull
  private static TypeScriptConfig.LanguageTarget getDefaultLibraryTarget(@NotNull TypeScriptConfig config) {
    return config.getLanguageTarget();
  }

  @Override
  @NotNull
  public Set<VirtualFile> getLibsForTarget(@NotNull Project project, @Nullable TypeScriptConfig.LanguageTarget target) {
    TypeScriptLibraries library = getEffectiveLibrary();
    return library.getLibsForTarget(project, target);
  }

  /**
   * Without extra lib names, returns the library's own set for the target. Otherwise it copies
   * that set into a new HashSet before adding, so the library's set is not modified.
   */
  @NotNull
  private Set<VirtualFile> getLibraries(@Nullable TypeScriptConfig.LanguageTarget target, @NotNull List<String> additionalLibs, @NotNull TypeScriptLibraries library) {
    Set<VirtualFile> mainLibs = library.getLibsForTarget(myProject, target);

    if (additionalLibs.isEmpty()) {
      return mainLibs;
    }

    Set<VirtualFile> result = new HashSet<>(mainLibs);
    for (String lib : additionalLibs) {
      result.addAll(library.getLibraries(myProject, lib));
    }
    return result;
  }

  /**
   * Needs read access. When the current set is non-bundled and no longer valid, it switches to the
   * bundled set at once for this and later reads. It then schedules reloadLibraries to pick a new
   * candidate, a step dropped if the project is disposed first.
   */
  @NotNull
  private TypeScriptLibraries getEffectiveLibrary() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    TypeScriptLibraries library = myCurrentLibrary;
    if (!library.isBundled() && !library.isValid()) {
      library = myBundledLibrary;
      myCurrentLibrary = myBundledLibrary;
      ApplicationManager.getApplication().invokeLater(() -> {
        reloadLibraries();
      }, myProject.getDisposed());
    }
    return library;
  }


  /**
   * Returns the same instance when it is already a Set; otherwise copies it into a THashSet, which
   * drops duplicates.
   */
  @NotNull
  private static Set<VirtualFile> asSet(@NotNull Collection<VirtualFile> files) {
    return files instanceof Set ? (Set)files : new THashSet<>(files);
  }
}
