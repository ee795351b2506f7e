/*
 * Keeps the set of node_modules directories inside project content that are registered as
 * JavaScript libraries, saves that set between sessions, and keeps library mappings in step with
 * file and project-root changes. A virtual file listener turns the creation, deletion, move,
 * rename and content edit of package.json files and node_modules directories into updates of the
 * handled-directory map, the lazily rebuilt snapshot and debounced library commits.
 * onProjectOpened first removes old-style libraries, then collects top-level node_modules
 * directories and passes them to tryAddLibraries, which associates mappings inside a write action.
 * The snapshot is rebuilt on demand from the handled set and the valid package.json files once
 * resetSnapshot has cleared it.
 */
package com.intellij.javascript.nodejs.library;

import com.google.common.collect.ImmutableSet;
import com.intellij.ProjectTopics;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonUpdateNotifier;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Alarm;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State goes to the cache file; the workspace storage is marked deprecated, so the platform can
 * still read old state from it while new state is written to the cache file.
 */
@State(name = "NodeModulesDirectoryManager", storages = {
  @Storage(value = "$CACHE_FILE$"),
  @Storage(value = "$WORKSPACE_FILE$", deprecated = true)
})
public class NodeModulesDirectoryManager implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(NodeModulesDirectoryManager.class);

  // Element name used for each saved directory path, both when writing in getState and when
  // reading in loadState.
  private static final String HANDLED_PATH = "handled-path";

  private final Project myProject;
  // Used as a concurrent set: the value is always true and only the keys matter. It is read and
  // written from pooled threads, the EDT and file event handlers.
  private final ConcurrentMap<VirtualFile, Boolean> myHandledNodeModulesDirs = ContainerUtil.newConcurrentMap();
  // Exclude roots of all modules, recomputed after any change tracked by ProjectRootManager.
  private final CachedValue<Set<VirtualFile>> myProjectModelExcludedDirsCache;
  // Project content roots, recomputed after any change tracked by ProjectRootManager; read by
  // isUnderContentRoots.
  private final CachedValue<Set<VirtualFile>> myContentRootsCachedValue;
  // Null means the snapshot is stale; getOrCreateSnapshot rebuilds it from the current handled set
  // on the next read.
  private final AtomicReference<NodeModulesLibrariesSnapshot> mySnapshotRef = new AtomicReference<>();
  // Holds package.json data registered through setProvidedPackageJsonRoots; only files present
  // here cause a library update when they change or are removed.
  private final Map<VirtualFile, PackageJsonData> myDataByPackageJsonMap = ContainerUtil.newConcurrentMap();
  // Merges update requests that arrive within 300 ms into one commit of the library manager, run
  // on the Swing thread inside a write action.
  private final NodeModulesRequestMerger myLibrariesUpdater;
  private final ProjectFileIndex myFileIndex;
  private final RecursionGuard<NodeModulesDirectoryManager> myRecursionGuard =
    RecursionManager.createGuard(getClass().getName());
  private final PackageJsonUpdateNotifier myPackageJsonUpdateNotifier;
  private final PackageJsonFileManager myPackageJsonFileManager;
  // Fetched on first use by getLibraryMappings.
  private @Nullable JSLibraryMappings myLibraryMappings;
  // Non-null only while the add-libraries task is running; in unit-test mode, tasks submitted
  // during that time are appended here and run at its end instead of being nested.
  private List<Runnable> myTestQueue;
  private final Object myTestQueueLock = new Object();
  private final List<NodeModulesPackageJsonListener> myNodeModulesPackageJsonListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  // Bumped by the listener registered in the constructor on every package.json change for which a
  // package name could be inferred.
  private final SimpleModificationTracker myNodeModulesDirChangeTracker = new SimpleModificationTracker();

  public NodeModulesDirectoryManager(@NotNull Project project,
                                     @NotNull ProjectFileIndex fileIndex,
                                     @NotNull PackageJsonFileManager packageJsonFileManager,
                                     @NotNull PackageJsonUpdateNotifier packageJsonUpdateNotifier) {
    myProject = project;
    myFileIndex = fileIndex;
    myPackageJsonFileManager = packageJsonFileManager;
    myPackageJsonUpdateNotifier = packageJsonUpdateNotifier;
    myLibrariesUpdater =
      new NodeModulesRequestMerger(project, Alarm.ThreadToUse.SWING_THREAD, 300,
                                       () -> WriteAction.run(() -> {
                                         // The merged request fires later, so the project may
                                         // already be closed by then.
                                         if (!project.isDisposed()) {
                                           JSLibraryManager.getInstance(project).commitChanges();
                                         }
                                       }));
    myProjectModelExcludedDirsCache = createProjectModelExcludedDirsCache(project);
    myContentRootsCachedValue = createContentRootsCachedValue(project);

    // The default project gets no root or file listeners, so only real projects react to changes.
    if (!myProject.isDefault()) {
      // Root change events are merged over 100 ms and handled on a pooled thread, so a burst of
      // root events runs rootsChanged once.
      NodeModulesRequestMerger rootsChangedMerger = new NodeModulesRequestMerger(
        project, Alarm.ThreadToUse.POOLED_THREAD, 100, this::rootsChanged
      );
      // The connection is bound to the project, so it is closed when the project is disposed.
      myProject.getMessageBus().connect(project).subscribe(ProjectTopics.PROJECT_ROOTS, new ModuleRootListener() {
        @Override
        public void rootsChanged(@NotNull ModuleRootEvent event) {
          rootsChangedMerger.request();
        }
      });
      // Registered with the project as parent disposable, so the listener is removed when the
      // project closes.
      VirtualFileManager.getInstance().addVirtualFileListener(new PackageJsonListener(), project);
      //noinspection CodeBlock2Expr
      addNodeModulesPackageJsonListener((__, ___, ____) -> {
        myNodeModulesDirChangeTracker.incModificationCount();
      }, null);
    }
  }

  @NotNull
  private static CachedValue<Set<VirtualFile>> createProjectModelExcludedDirsCache(@NotNull Project project) {
    return CachedValuesManager.getManager(project).createCachedValue(
      () -> {
        // Module roots are read inside a read action; a disposed project yields an empty set
        // instead of touching its modules.
        Set<VirtualFile> excluded = ReadAction.compute(() -> {
          if (project.isDisposed()) {
            return Collections.emptySet();
          }
          Set<VirtualFile> dirs = new HashSet<>();
          for (Module module : ModuleManager.getInstance(project).getModules()) {
            ContainerUtil.addAll(dirs, ModuleRootManager.getInstance(module).getExcludeRoots());
          }
          return dirs;
        });
        // Depending on ProjectRootManager makes the cached set recompute after the next root
        // change.
        return CachedValueProvider.Result.create(excluded, ProjectRootManager.getInstance(project));
      }, false);
  }

  @NotNull
  private static CachedValue<Set<VirtualFile>> createContentRootsCachedValue(@NotNull Project project) {
    return CachedValuesManager.getManager(project).createCachedValue(
      () -> {
        Set<VirtualFile> excluded = ReadAction.compute(() -> {
          if (project.isDisposed()) {
            return Collections.emptySet();
          }
          // An immutable copy of the root array is stored, so later readers share one fixed set.
          return ImmutableSet.copyOf(ProjectRootManager.getInstance(project).getContentRoots());
        });
        return CachedValueProvider.Result.create(excluded, ProjectRootManager.getInstance(project));
      }, false);
  }

  @SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef"})
  protected void rootsChanged() {
    // The package.json manager is told about the root change before the handled set is checked.
    myPackageJsonFileManager.rootsChanged();
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      Set<VirtualFile> excluded = myProjectModelExcludedDirsCache.getValue();
      List<Pair<VirtualFile, String>> toRemove = new SmartList<>();
      for (VirtualFile dir : myHandledNodeModulesDirs.keySet()) {
        if (!dir.isValid()) {
          toRemove.add(Pair.create(dir, "invalid directory"));
          continue;
        }
        VirtualFile contentRoot = myFileIndex.getContentRootForFile(dir, false);
        if (contentRoot == null) {
          toRemove.add(Pair.create(dir, "out of content roots"));
          continue;
        }
        if (dir.equals(contentRoot)) {
          toRemove.add(Pair.create(dir, "no library if node_modules is a content root"));
          continue;
        }
        VirtualFile parent = dir.getParent();
        // Since && binds tighter than ||, this reads as (parent exists and is excluded) or the
        // directory itself is a module exclude root.
        if (parent != null && myFileIndex.isExcluded(parent) || excluded.contains(dir)) {
          toRemove.add(Pair.create(dir, "under excluded roots"));
        }
      }
      // Nothing is reset or requested when every handled directory still qualifies.
      if (!toRemove.isEmpty()) {
        for (Pair<VirtualFile, String> info : toRemove) {
          myHandledNodeModulesDirs.remove(info.first);
          LOG.info("Removed " + info.first.getPath() + ": " + info.second);
        }
        resetSnapshot();
        // In unit-test mode the request is posted to the EDT with invokeLater instead of being
        // issued from inside this read action.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          ApplicationManager.getApplication().invokeLater(() -> myLibrariesUpdater.request());
        }
        else {
          myLibrariesUpdater.request();
        }
      }
    });
  }

  @NotNull
  public ModificationTracker getNodeModulesDirChangeTracker() {
    return myNodeModulesDirChangeTracker;
  }

  @Nullable
  public <T> T computeFileIndexExtensionPreventingRecursion(@NotNull Computable<T> computation) {
    // Returns null when this manager is re-entered on the same thread; a computation that itself
    // returns null is logged the same way.
    T result = myRecursionGuard.doPreventingRecursion(this, false, computation);
    if (result == null) {
      LOG.error(new Throwable("Recursion prevented when computing FileIndex extension"));
    }
    return result;
  }

  @NotNull
  public static NodeModulesDirectoryManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeModulesDirectoryManager.class);
  }

  @Nullable
  @Override
  public Element getState() {
    // loadState reads only the HANDLED_PATH children, so the root element's name is not read back.
    Element root = new Element("x");
    List<String> paths = new ArrayList<>();
    for (VirtualFile file : myHandledNodeModulesDirs.keySet()) {
      // Invalid files are skipped, and sorting gives the same output whatever the iteration order
      // of the concurrent map.
      if (file.isValid()) {
        paths.add(file.getPath());
      }
    }
    Collections.sort(paths);
    JDOMExternalizerUtil.addChildrenWithValueAttribute(root, HANDLED_PATH, paths);
    return root;
  }

  @Override
  public void loadState(@NotNull Element state) {
    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(state, HANDLED_PATH);
    // Copied because removeNestedNodeModulesPaths sorts and removes entries in place.
    paths = new ArrayList<>(paths);
    // Saved paths nested inside another saved path are dropped before the files are looked up.
    removeNestedNodeModulesPaths(paths);

    // The old set is cleared only after the saved paths have been parsed, then refilled from them.
    myHandledNodeModulesDirs.clear();
    for (String path : paths) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      // Paths that no longer resolve, or that no longer name a node_modules directory, are not
      // restored.
      if (file != null && file.isValid()) {
        if (isNodeModulesDir(file)) {
          myHandledNodeModulesDirs.put(file, true);
        }
      }
    }
  }

  public void addNodeModulesPackageJsonListener(@NotNull NodeModulesPackageJsonListener listener, @Nullable Disposable disposable) {
    myNodeModulesPackageJsonListeners.add(listener);
    if (disposable != null) {
      // When the disposable is disposed the listener is removed again.
      Disposer.register(disposable, new Disposable() {
        @Override
        public void dispose() {
          removeNodeModulesPackageJsonListener(listener);
        }
      });
    }
  }

  public void removeNodeModulesPackageJsonListener(@NotNull NodeModulesPackageJsonListener listener) {
    myNodeModulesPackageJsonListeners.remove(listener);
  }

  private static void removeNestedNodeModulesPaths(@NotNull List<String> paths) {
    // Sorting puts an ancestor path before descendants that share its prefix; each path is
    // compared only with the last kept path plus a trailing slash. Example: sorted
    // "/a/node_modules", "/a/node_modules/x/node_modules", "/b/node_modules" keeps the first,
    // drops the second because it starts with "/a/node_modules/", and keeps the third. The slash
    // stops "/a/node_modules_old" from counting as a descendant of "/a/node_modules".
    Collections.sort(paths);
    //noinspection SSBasedInspection
    String prevPath = null;
    for (Iterator<String> iterator = paths.iterator(); iterator.hasNext(); ) {
      String path = iterator.next();
      if (prevPath != null && path.startsWith(prevPath)) {
        LOG.warn("Removing descendant " + path);
        iterator.remove();
      }
      else {
        prevPath = StringUtil.trimEnd(path, "/") + "/";
      }
    }
  }

  @NotNull
  public List<NodeModulesLibraryDirectory> getNodeModulesDirectories() {
    // Served from the current snapshot, which is rebuilt first when it has been reset.
    return getOrCreateSnapshot().getLibraryDirs();
  }

  public boolean isNodeModulesLibraryDirWithMappings(@NotNull VirtualFile nodeModulesDir) {
    NodeModulesLibraryDirectory dir = getOrCreateSnapshot().findLibraryDir(nodeModulesDir);
    // True only for a registered library directory that is not application source code and has at
    // least one mapping.
    return dir != null && !dir.isForApplicationSourceCode() && isLibraryWithMappings(dir);
  }

  public boolean isLibraryWithMappings(@NotNull NodeModulesLibraryDirectory libraryDirectory) {
    JSLibraryMappings mappings = getLibraryMappings();
    return !mappings.getMappingsByLibraryName(libraryDirectory.getLibraryName()).isEmpty();
  }

  @NotNull
  private JSLibraryMappings getLibraryMappings() {
    JSLibraryMappings libraryMappings = myLibraryMappings;
    if (libraryMappings == null) {
      libraryMappings = JSLibraryMappings.getInstance(myProject);
      myLibraryMappings = libraryMappings;
    }
    return libraryMappings;
  }

  public static boolean isNodeModulesDir(@NotNull VirtualFile dir) {
    // The name must equal node_modules exactly, compared case-sensitively.
    return dir.isDirectory() && StringUtil.equals("node_modules", dir.getNameSequence());
  }

  public static boolean isForApplicationSourceCode(@NotNull VirtualFile nodeModulesDir) {
    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);
    // True when no package.json is found for the directory, or when the one found is a valid
    // directory. Such directories are skipped by tryAddLibraries.
    return packageJson == null || packageJson.isValid() && packageJson.isDirectory();
  }

  public void onProjectOpened() {
    // One collector is shared: removeOldLibraries fills it first with directories of old libraries
    // and their mappings, and detection then adds only directories it does not hold yet.
    NodeModulesDirsCollector collector = new NodeModulesDirsCollector();
    // onDone runs on the calling thread when there is nothing to remove; otherwise it runs on a
    // pooled thread after the removal write action.
    removeOldLibraries(collector, () -> {
      detectNodeModulesInContentRoots(collector);
      tryAddLibraries(collector.getTopLevelNodeModulesDirInfos());
    });
  }

  private void detectNodeModulesInContentRoots(@NotNull NodeModulesDirsCollector collector) {
    // Only the direct node_modules child of each module content root is collected here; deeper
    // directories come from file events.
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      for (Module module : ModuleManager.getInstance(myProject).getModules()) {
        for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
          VirtualFile nodeModulesDir = contentRoot.findChild("node_modules");
          if (nodeModulesDir != null && nodeModulesDir.isValid() && nodeModulesDir.isDirectory()) {
            collector.add(nodeModulesDir);
          }
        }
      }
    });
  }

  @Nullable
  private VirtualFile findTopLevelNodeModulesDirInsideContentRoots(@Nullable VirtualFile nodeModulesDir) {
    // Climbs through enclosing node_modules directories while each is still inside a content root
    // and returns the outermost one, or null when the input is null or outside content. Example:
    // for /p/node_modules/a/node_modules inside content root /p the result is /p/node_modules.
    VirtualFile result = null;
    while (nodeModulesDir != null && myFileIndex.getContentRootForFile(nodeModulesDir, false) != null) {
      result = nodeModulesDir;
      nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(nodeModulesDir);
    }
    return result;
  }

  private void removeOldLibraries(@NotNull NodeModulesDirsCollector collector, @NotNull Runnable onDone) {
    List<ScriptingLibraryModel> libraries = listOldLibraries(collector);
    if (libraries.isEmpty()) {
      onDone.run();
    }
    else {
      // The removal is skipped if the project is disposed before the EDT runs it, and onDone is
      // not called in that case.
      ApplicationManager.getApplication().invokeLater(() -> WriteAction.run(() -> {
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        JSLibraryMappings libraryMappings = getLibraryMappings();
        for (ScriptingLibraryModel library : libraries) {
          // Each library's mappings are undone before the library itself is removed, so no file
          // stays mapped to a deleted library.
          Collection<VirtualFile> files = libraryMappings.getMappingsByLibraryName(library.getName());
          for (VirtualFile file : files) {
            libraryMappings.disassociate(file, library.getName());
          }
          libraryManager.removeLibrary(library);
          LOG.info("Removed library '" + library.getName() + "'");
        }
        libraryManager.commitChanges();
        ApplicationManager.getApplication().executeOnPooledThread(onDone);
      }), ModalityState.NON_MODAL, myProject.getDisposed());
    }
  }

  @NotNull
  private List<ScriptingLibraryModel> listOldLibraries(@NotNull NodeModulesDirsCollector collector) {
    // A library counts as old when its framework is node_modules and its name ends with "
    // node_modules", or when its name starts with "Node.js Dependencies for " and every source
    // file is invalid or a node_modules directory; a library with no source files passes the
    // second test. Its source files and current mappings go into the collector, so the new
    // libraries keep the old mappings.
    return ReadAction.compute(() -> {
      List<ScriptingLibraryModel> result = new ArrayList<>();
      JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
      for (ScriptingLibraryModel library : libraryManager.getLibraries(ScriptingLibraryModel.LibraryLevel.PROJECT)) {
        ScriptingFrameworkDescriptor descriptor = library.getFrameworkDescriptor();
        boolean matches = descriptor != null && "node_modules".equals(descriptor.getFrameworkName()) && library.getName().endsWith(" node_modules");

        if (!matches && library.getName().startsWith("Node.js Dependencies for ")) {
          matches = library.getSourceFiles().stream().allMatch(file -> !file.isValid() || isNodeModulesDir(file));
        }

        if (matches) {
          result.add(library);
          List<VirtualFile> mappings = getLibraryMappings().getMappingsByLibraryName(library.getName());
          for (VirtualFile file : library.getSourceFiles()) {
            collector.add(file, mappings);
          }
        }
      }
      return result;
    });
  }

  private void tryAddLibraries(@NotNull Collection<DirInfo> infos) {
    List<DirInfo> infosToProcess = ContainerUtil.newSmartList();
    for (DirInfo info : infos) {
      // A dir is skipped when it is already handled and mappings are not forced, when it belongs
      // to application source code, or, unless mappings are forced, when another caller claimed it
      // first; putIfAbsent is last so the dir is only marked handled once it passed the other checks.
      if (!info.myForceAddMappings && myHandledNodeModulesDirs.containsKey(info.myNodeModulesDir)
          || isForApplicationSourceCode(info.myNodeModulesDir)
          || myHandledNodeModulesDirs.putIfAbsent(info.myNodeModulesDir, true) != null && !info.myForceAddMappings) {
        continue;
      }
      infosToProcess.add(info);
    }

    // With nothing new to handle, the snapshot is kept and no task is scheduled.
    if (infosToProcess.isEmpty()) {
      return;
    }

    // The snapshot is reset and rebuilt now so it includes the directories just marked; the task
    // uses this snapshot, not one built when it runs.
    resetSnapshot();
    NodeModulesLibrariesSnapshot snapshot = getOrCreateSnapshot();
    final Runnable task = () -> WriteAction.run(() -> {
        if (myProject.isDisposed()) {
          return;
        }
        // Opening the queue makes unit-test tasks submitted while this one runs wait until it has
        // committed.
        synchronized (myTestQueueLock) {
          myTestQueue = new ArrayList<>();
        }
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        // Pending library changes are committed before library names are looked up below.
        libraryManager.commitChanges(false);
        for (DirInfo info : infosToProcess) {
          VirtualFile nodeModulesDir = info.myNodeModulesDir;
          String libraryName = snapshot.findLibraryName(nodeModulesDir);
          if (libraryName == null) {
            LOG.warn("No library name calculated for " + nodeModulesDir.getPath());
            continue;
          }
          List<VirtualFile> mappings = info.myMappings;
          // A directory with no mappings is only logged; no library lookup is done for it.
          if (!mappings.isEmpty()) {
            if (libraryManager.getLibraryByName(libraryName) == null) {
              LOG.warn("Cannot find library by name " + libraryName + ", " + nodeModulesDir.getPath());
              continue;
            }
            for (VirtualFile mapping : mappings) {
              libraryManager.getLibraryMappings().associate(mapping, libraryName, true);
            }
          }
          LOG.info("Associate " + libraryName + " with " + mappings);
        }
        libraryManager.commitChanges();
        List<Runnable> runnables;
        // The queue is copied and closed under the lock; the queued tasks then run outside it,
        // each opening its own queue again.
        synchronized (myTestQueueLock) {
          runnables = new ArrayList<>(myTestQueue);
          myTestQueue = null;
        }
        for (Runnable runnable : runnables) {
          runnable.run();
        }
      }
    );
    // In unit-test mode, a task arriving while another task has its queue open is appended to that
    // queue; otherwise it runs right away on the EDT through invokeAndWait.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      boolean done = false;
      synchronized (myTestQueueLock) {
        if (myTestQueue != null) {
          myTestQueue.add(task);
          done = true;
        }
      }
      if (!done) {
        ApplicationManager.getApplication().invokeAndWait(task);
      }
    }
    else {
      // Outside tests the task is submitted as a transaction for the project.
      TransactionGuard.submitTransaction(myProject, task);
    }
  }

  @NotNull
  private NodeModulesLibrariesSnapshot getOrCreateSnapshot() {
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    // compareAndSet installs the new snapshot only if the reference is still null, and the re-read
    // then returns whatever is current; if another thread reset it meanwhile, the loop builds
    // again. The snapshot returned may be one built by another thread.
    while (snapshot == null) {
      snapshot = new NodeModulesLibrariesSnapshot(myProject, myHandledNodeModulesDirs.keySet(),
                                                         myPackageJsonFileManager.getValidPackageJsonFiles());
      mySnapshotRef.compareAndSet(null, snapshot);
      // re-read, another thread may have set or reset the snapshot meanwhile
      snapshot = mySnapshotRef.get();
    }
    return snapshot;
  }

  public void setProvidedPackageJsonRoots(@NotNull VirtualFile packageJson, @NotNull PackageJsonData data) {
    // Registering data here makes later dependency changes or removal of this package.json update
    // the node_modules library.
    myDataByPackageJsonMap.put(packageJson, data);
  }

  // Notifies the package.json manager, the update notifier and the package listeners, then tries
  // the node_modules directory found for this package.json as a library.
  private void handleAddingPackageJson(@NotNull VirtualFile packageJson) {
    if (!PackageJsonUtil.isPackageJsonFile(packageJson)) {
      return;
    }
    // The second argument tells whether any node_modules directory is handled at the time.
    myPackageJsonFileManager.onPackageJsonAdded(packageJson, !myHandledNodeModulesDirs.isEmpty());
    myPackageJsonUpdateNotifier.onPackageJsonUpdated(packageJson);
    handleNodeModulesPackageJsonChange(packageJson, NodeModulesPackageJsonListener.ChangeType.ADDED);
    VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
    if (nodeModulesDir != null && nodeModulesDir.isValid()) {
      handleAddingNodeModulesDir(nodeModulesDir);
    }
  }

  // Only a package.json registered through setProvidedPackageJsonRoots also unregisters its
  // node_modules directory; other package.json files only notify the manager and listeners.
  private void handleRemovingPackageJson(@NotNull VirtualFile packageJson) {
    if (!PackageJsonUtil.isPackageJsonFile(packageJson)) {
      return;
    }
    myPackageJsonFileManager.onPackageJsonRemoved(packageJson);
    handleNodeModulesPackageJsonChange(packageJson, NodeModulesPackageJsonListener.ChangeType.REMOVED);
    if (myDataByPackageJsonMap.remove(packageJson) != null) {
      VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
      if (nodeModulesDir != null && nodeModulesDir.isValid()) {
        LOG.info("Removing node_modules library as " + packageJson.getPath() + " removed");
        myHandledNodeModulesDirs.remove(nodeModulesDir);
        resetSnapshot();
        myLibrariesUpdater.request();
      }
    }
  }

  @SuppressWarnings("RedundantIfStatement")
  private void handlePackageJsonContentChanged(@NotNull VirtualFile packageJson) {
    if (PackageJsonUtil.isPackageJsonFile(packageJson) && !myProject.isDisposed()) {
      myPackageJsonFileManager.onPackageJsonContentChanged(packageJson);
      myPackageJsonUpdateNotifier.onPackageJsonUpdated(packageJson);
      handleNodeModulesPackageJsonChange(packageJson, NodeModulesPackageJsonListener.ChangeType.CONTENT_CHANGED);
      // An existing snapshot is updated in place instead of being reset; when none exists the next
      // build reads the current file anyway.
      NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
      if (snapshot != null) {
        snapshot.onPackageJsonFileChanged(packageJson);
      }
      // The stored data is replaced and an update requested only when the full dependency set
      // differs; edits that leave dependencies unchanged keep the old data.
      PackageJsonData oldData = myDataByPackageJsonMap.get(packageJson);
      if (oldData != null) {
        PackageJsonData newData = PackageJsonUtil.getOrCreateData(packageJson);
        if (!newData.getAllDependencies().equals(oldData.getAllDependencies())) {
          LOG.info("Updating node_modules library as " + packageJson.getPath() + " changed");
          myDataByPackageJsonMap.put(packageJson, newData);
          myLibrariesUpdater.request();
        }
      }
    }
  }

  private void handleNodeModulesPackageJsonChange(VirtualFile packageJson,
                                                  NodeModulesPackageJsonListener.ChangeType changeType) {
    // Listeners are called only when a package name can be inferred; a failing listener is logged
    // and the loop continues with the next one.
    String packageName = NodeModuleUtil.inferNodeModulePackageName(packageJson);
    if (packageName != null) {
      for (NodeModulesPackageJsonListener listener : myNodeModulesPackageJsonListeners) {
        try {
          listener.onPackageJsonChanged(packageName, packageJson, changeType);
        }
        catch (ProcessCanceledException ex) {
          LOG.error("Listener " + listener + " invoked code, which threw ProcessCanceledException." +
                    "Listeners should not invoke long running operations on notification thread.", ex);
        }
        catch (RuntimeException ex) {
          LOG.error("Listener " + listener + " failed to process notification: " + ex.getMessage(), ex);
        }
      }
    }
  }

  private void handleAddingNodeModulesDir(@NotNull VirtualFile file) {
    // Nothing happens for a file that is not a node_modules directory or after the project is
    // disposed.
    if (isNodeModulesDir(file) && !myProject.isDisposed()) {
      tryAddNodeModulesDir(file);
    }
  }

  public void tryAddNodeModulesDir(@NotNull VirtualFile nodeModulesDir) {
    // Works on the outermost enclosing node_modules directory, which must be in content, not in a
    // library and not itself a content root; it is added with forced mappings to its parent
    // directory, so it is associated again even when it is already handled.
    VirtualFile topLevelNodeModulesDir = findTopLevelNodeModulesDirInsideContentRoots(nodeModulesDir);
    if (topLevelNodeModulesDir != null
        && myFileIndex.isInContent(topLevelNodeModulesDir)
        && !myFileIndex.isInLibrary(topLevelNodeModulesDir)) {
      VirtualFile contentRoot = myFileIndex.getContentRootForFile(topLevelNodeModulesDir, false);
      if (!topLevelNodeModulesDir.equals(contentRoot)) {
        tryAddLibraries(Collections.singletonList(new DirInfo(topLevelNodeModulesDir, true)));
      }
    }
  }

  private void handleRemovingNodeModulesDir(@NotNull VirtualFile file) {
    // Acts only when the directory was registered, so deleting an unhandled node_modules directory
    // triggers no update.
    if (isNodeModulesDir(file) && myHandledNodeModulesDirs.remove(file) != null) {
      resetSnapshot();
      myLibrariesUpdater.request();
    }
  }

  @SuppressWarnings("WeakerAccess")
  public void resetSnapshot() {
    mySnapshotRef.set(null);
  }

  public void requestLibrariesUpdate() {
    myLibrariesUpdater.request();
  }

  boolean isUnderContentRoots(@NotNull VirtualFile file) {
    // Uses the cached content roots, so no root model lookup is made per call.
    return VfsUtilCore.isUnder(file, myContentRootsCachedValue.getValue());
  }

  private void onFileCreatedOrDeleted(@NotNull VirtualFile file) {
    // Without a current snapshot nothing needs adjusting, since the next build reads fresh state.
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    if (snapshot != null) {
      NodeModulesLibraryDirectory nodeModulesDir = snapshot.findNodeModulesDirectoryByTopLevelDependentFile(file);
      if (nodeModulesDir != null) {
        if (file.isDirectory()) {
          // topLevelDependency replaced/added/removed - need to regenerate snapshot
          resetSnapshot();
          myLibrariesUpdater.request();
        }
        else {
          // direct dependency changed
          nodeModulesDir.invalidateRoots();
        }
      }
    }
  }

  // Describes one node_modules directory to register, the files its library is mapped to, and
  // whether mappings are applied even when the directory is already handled.
  private static class DirInfo {
    private final VirtualFile myNodeModulesDir;
    private final List<VirtualFile> myMappings;
    private final boolean myForceAddMappings;

    DirInfo(@NotNull VirtualFile nodeModulesDir, @NotNull List<VirtualFile> mappings, boolean forceAddMappings) {
      myNodeModulesDir = nodeModulesDir;
      myMappings = mappings;
      myForceAddMappings = forceAddMappings;
    }

    DirInfo(@NotNull VirtualFile nodeModulesDir, boolean forceAddMappings) {
      myNodeModulesDir = nodeModulesDir;
      // The default mapping is the directory's parent, or no mapping when it has no parent.
      myMappings = ContainerUtil.createMaybeSingletonList(nodeModulesDir.getParent());
      myForceAddMappings = forceAddMappings;
    }
  }

  // Collects candidate node_modules directories keyed by directory; the first info added for a
  // directory wins, so entries from old libraries keep their mappings over later content-root
  // detection.
  private class NodeModulesDirsCollector {
    private final Map<VirtualFile, DirInfo> myInfos = new HashMap<>();

    public void add(@NotNull VirtualFile nodeModulesDir, @NotNull List<VirtualFile> mappings) {
      add(new DirInfo(nodeModulesDir, mappings, false));
    }

    public void add(@NotNull VirtualFile nodeModulesDir) {
      add(new DirInfo(nodeModulesDir, false));
    }

    private void add(@NotNull DirInfo nodeModulesInfo) {
      VirtualFile nodeModulesDir = nodeModulesInfo.myNodeModulesDir;
      if (isNodeModulesDir(nodeModulesDir) && !myInfos.containsKey(nodeModulesDir)) {
        myInfos.put(nodeModulesDir, nodeModulesInfo);
      }
    }

    public Collection<DirInfo> getTopLevelNodeModulesDirInfos() {
      // Each collected directory is mapped to its outermost enclosing node_modules directory in
      // content; content roots themselves are left out, while those inside a library are kept and
      // only logged. An info stored under the top-level directory is reused; otherwise a new one
      // mapped to its parent is created, so mappings held by nested entries are not carried over.
      return ReadAction.compute(() -> {
        if (myProject.isDisposed()) {
          return Collections.emptyList();
        }
        Set<VirtualFile> topLevelNodeModulesDirs = new HashSet<>();
        Set<VirtualFile> libraryDirsToWarn = new HashSet<>();
        for (DirInfo info : myInfos.values()) {
          VirtualFile nodeModulesDir = info.myNodeModulesDir;
          VirtualFile topLevelNodeModulesDir = findTopLevelNodeModulesDirInsideContentRoots(nodeModulesDir);
          if (topLevelNodeModulesDir != null && myFileIndex.isInContent(topLevelNodeModulesDir)) {
            VirtualFile contentRoot = myFileIndex.getContentRootForFile(topLevelNodeModulesDir, false);
            if (!topLevelNodeModulesDir.equals(contentRoot)) {
              topLevelNodeModulesDirs.add(topLevelNodeModulesDir);
            }
            if (myFileIndex.isInLibrary(topLevelNodeModulesDir)) {
              libraryDirsToWarn.add(topLevelNodeModulesDir);
            }
          }
        }
        for (VirtualFile libraryDir : libraryDirsToWarn) {
          LOG.info("A library contains " + libraryDir);
        }

        return ContainerUtil.map2List(
          topLevelNodeModulesDirs,
          dir -> {
            DirInfo info = myInfos.get(dir);
            return info != null ? info : new DirInfo(dir, false);
          }
        );
      });
    }
  }

  // Renames and moves are handled as a removal of the old location before the event and an
  // addition at the new one after it.
  private class PackageJsonListener implements VirtualFileListener {

    @Override
    public void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
      // Only a real rename counts; the handlers run on the file while it still has its old name.
      if (VirtualFile.PROP_NAME.equals(event.getPropertyName()) && !Objects.equals(event.getOldValue(), event.getNewValue())) {
        handleRemovingPackageJson(event.getFile());
        handleRemovingNodeModulesDir(event.getFile());
      }
    }

    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      // Runs the add handlers once the file has its new name.
      if (VirtualFile.PROP_NAME.equals(event.getPropertyName()) && !Objects.equals(event.getOldValue(), event.getNewValue())) {
        handleAddingPackageJson(event.getFile());
        handleAddingNodeModulesDir(event.getFile());
      }
    }

    @Override
    public void contentsChanged(@NotNull VirtualFileEvent event) {
      handlePackageJsonContentChanged(event.getFile());
    }

    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
      if (myProject.isDisposed()) {
        return;
      }
      VirtualFile file = event.getFile();
      // The snapshot is adjusted first, then package.json and node_modules handling run for the
      // created file.
      onFileCreatedOrDeleted(file);
      handleAddingPackageJson(file);
      // Creating a types directory requests a library update even when nothing else matches.
      if (NodeModuleUtil.isTypesDir(file)) {
        myLibrariesUpdater.request();
      }
      if (isNodeModulesDir(file)) {
        tryAddNodeModulesDir(file);
      }
    }

    @Override
    public void fileDeleted(@NotNull VirtualFileEvent event) {
      // Snapshot adjustment comes before the remove handlers, while the handled set still holds
      // the file.
      onFileCreatedOrDeleted(event.getFile());
      handleRemovingPackageJson(event.getFile());
      handleRemovingNodeModulesDir(event.getFile());
    }

    @Override
    public void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
      handleRemovingPackageJson(event.getFile());
      handleRemovingNodeModulesDir(event.getFile());
    }

    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
      handleAddingPackageJson(event.getFile());
      handleAddingNodeModulesDir(event.getFile());
    }

    @Override
    public void fileCopied(@NotNull VirtualFileCopyEvent event) {
      handleAddingPackageJson(event.getFile());
      handleAddingNodeModulesDir(event.getFile());
    }
  }
}
