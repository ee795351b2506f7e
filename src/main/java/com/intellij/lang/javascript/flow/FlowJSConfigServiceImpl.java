/*
 * Project service that finds every .flowconfig file and answers which configs apply to a given
 * file. The full config list is cached and rebuilt when the VFS structure or any found config file
 * changes. Per-file results sit in a concurrent map that is dropped on each PSI modification.
 * Lookups store all matching configs, library ones included, and filter out library configs on the
 * way out unless a caller asks for them. The nearest config is the match whose directory is the
 * fewest path separators above the file.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfigImpl;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfigService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSConfigServiceImpl implements FlowJSConfigService {

  @NotNull
  private final Project myProject;
  private final FileIndexFacade myFileIndexFacade;
  @NotNull
  private final CachedValue<Collection<FlowJSConfig>> myConfigs;
  private final CachedValue<ConcurrentMap<VirtualFile, Collection<FlowJSConfig>>> myConfigsOfFile;

  public FlowJSConfigServiceImpl(@NotNull Project project, @NotNull FileIndexFacade fileIndexFacade) {
    myProject = project;
    myFileIndexFacade = fileIndexFacade;
    // Each config is built with a flag saying whether its file is in project content, and
    // mapNotNull drops files for which getConfig returns null. The result depends on VFS structure
    // changes and on the config PSI files themselves, so adding, moving or editing a .flowconfig
    // invalidates the list.
    CachedValueProvider<Collection<FlowJSConfig>> configsProvider = () -> ApplicationManager.getApplication().runReadAction(
            new Computable<CachedValueProvider.Result<Collection<FlowJSConfig>>>() {
              @Override
              public CachedValueProvider.Result<Collection<FlowJSConfig>> compute() {
                PsiFile[] files = FilenameIndex.getFilesByName(myProject, ".flowconfig", GlobalSearchScope.allScope(myProject));
                Collection<FlowJSConfig> configs = ContainerUtil.mapNotNull(files, el -> FlowJSConfigImpl.getConfig(
                        el, myFileIndexFacade.isInContent(el.getVirtualFile()) // check if file is included into any module
                ));
                List<Object> depends = new ArrayList<>();
                depends.add(VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
                ContainerUtil.addAll(depends, files);
                return CachedValueProvider.Result.create(configs, depends);
              }
            });
    myConfigs = CachedValuesManager.getManager(myProject).createCachedValue(configsProvider, false);
    // The map is recreated empty whenever the PSI modification count changes, so per-file answers
    // never outlive an edit.
    myConfigsOfFile = CachedValuesManager.getManager(myProject)
            .createCachedValue(() -> CachedValueProvider.Result
                    .create(ContainerUtil.newConcurrentMap(), PsiModificationTracker.MODIFICATION_COUNT), false);
  }

  @NotNull
  @Override
  public Collection<FlowJSConfig> getConfigOfFile(@NotNull VirtualFile file) {
    return getConfigOfFile(file, false);
  }

  @NotNull
  private Collection<FlowJSConfig> getConfigOfFile(@NotNull VirtualFile file, boolean includeLibraries) {
    // The cache stores the unfiltered list, so one entry serves callers that include libraries and
    // callers that don't.
    ConcurrentMap<VirtualFile, Collection<FlowJSConfig>> fileConfigsIncludeCache = myConfigsOfFile.getValue();
    if (fileConfigsIncludeCache.containsKey(file)) {
      return filterLibraryConfigs(fileConfigsIncludeCache.get(file), includeLibraries);
    }

    Collection<FlowJSConfig> configOfFile = getConfigOfFileImpl(file);

    fileConfigsIncludeCache.put(file, configOfFile);

    return filterLibraryConfigs(configOfFile, includeLibraries);
  }

  @NotNull
  private static Collection<FlowJSConfig> filterLibraryConfigs(@NotNull Collection<FlowJSConfig> result, boolean includeLibraries) {
    if (includeLibraries) return result;

    // Keeps only the configs whose isProjectConfig is true, in a new list.
    return StreamEx.of(result).filter(FlowJSConfig::isProjectConfig).toList();
  }

  @NotNull
  private Collection<FlowJSConfig> getConfigOfFileImpl(@NotNull VirtualFile file) {
    Collection<FlowJSConfig> allConfigs = getConfigFiles();

    Collection<FlowJSConfig> configOfFile = new ArrayList<>();
    allConfigs.forEach(config -> {
      // A config applies when it includes the file and doesn't also ignore it, and several configs
      // can apply at once.
      if (config.isFileIncluded(file) && !config.isFileIgnored(file)) {
        configOfFile.add(config);
      }
    });

    return configOfFile;
  }

  @NotNull
  public Collection<FlowJSConfig> getConfigFiles() {
    Collection<FlowJSConfig> value = myConfigs.getValue();
    // A null cached value is treated as having no configs.
    return value == null ? ContainerUtil.emptyList() : value;
  }

  @Override
  public FlowJSConfig getNearestConfig(@NotNull VirtualFile file) {
    // This default excludes library configs.
    return getNearestConfig(file, false);
  }

  @Override
  @Nullable
  public FlowJSConfig getNearestConfig(@NotNull VirtualFile file, boolean includeLibraries) {
    Collection<FlowJSConfig> configCollection = getConfigOfFile(file, includeLibraries);
    return getNearestConfig(configCollection, file);
  }

  @Nullable
  private static FlowJSConfig getNearestConfig(@NotNull Collection<FlowJSConfig> configCollection, @NotNull VirtualFile file) {
    // Ranks configs by how many '/' characters separate the file from the config directory. For
    // file a/b/c.js, a config in a gives the relative path b/c.js with 1 slash and a config in a/b
    // gives c.js with 0, so a/b wins. A directory that isn't an ancestor yields a null path and
    // ranks last.
    Optional<FlowJSConfig> nearestConfig = configCollection.stream().min(Comparator.comparingInt(config -> {
      String relativePath = VfsUtilCore.getRelativePath(file, config.getConfigDirectory());
      if (relativePath == null) return Integer.MAX_VALUE;

      return StringUtil.countChars(relativePath, '/');
    }));

    // Null only when no config applies to the file.
    return nearestConfig.orElse(null);
  }
}
