package com.intellij.lang.typescript.tsconfig.graph;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the import graph of each configuration, and of each file that was asked about alone, until
 * the PSI changes.
 */
public class TypeScriptConfigGraphCache {
  public static final Logger LOG = Logger.getInstance(TypeScriptConfigGraphCache.class);

  @NotNull private final Project myProject;
  /**
   * Keys are either configurations or files asked about alone. Both kinds share one map, which is
   * replaced by an empty one after any PSI change.
   */
  @NotNull private final CachedValue<Map<Object, TypeScriptImportGraph>> myGraphs;

  public TypeScriptConfigGraphCache(@NotNull Project project) {
    myProject = project;
    myGraphs = CachedValuesManager.getManager(project).createCachedValue(
      () -> CachedValueProvider.Result.create(new ConcurrentHashMap<>(), PsiModificationTracker.MODIFICATION_COUNT), false);
  }

  /**
   * The graph of the files the configuration includes and everything they import.
   */
  @NotNull
  public TypeScriptImportGraph getGraph(@NotNull TypeScriptConfig config) {
    // computeIfAbsent builds each graph at most once per PSI modification, even when several
    // threads ask at once. The graph is only created here, not initialized.
    return myGraphs.getValue().computeIfAbsent(config, key -> new TypeScriptImportGraph(config.getConfigImportResolveStructure()));
  }

  /**
   * The graph of the file alone and everything it imports.
   */
  @NotNull
  public TypeScriptImportGraph getGraph(@NotNull VirtualFile file) {
    return myGraphs.getValue().computeIfAbsent(file, key -> new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, file)));
  }

  /**
   * Whether the configuration compiles the file: includes it or reaches it through imports.
   */
  public boolean isConfigInclude(@NotNull VirtualFile file, @NotNull TypeScriptConfig config) {
    TypeScriptImportGraph graph = getGraph(config);
    // getGraph hands out an uninitialized graph, so it is initialized before being asked about the
    // file.
    graph.initialize();
    return graph.containsFile(file);
  }
}
