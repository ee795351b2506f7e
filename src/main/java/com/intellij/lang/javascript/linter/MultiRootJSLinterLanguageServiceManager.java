/*
 * Keeps one linter language service per pair of resolved linter package and working directory,
 * creating each lazily and disposing it once its package goes away. useService resolves the
 * package for a file inside a read action, then looks up or creates the service and marks it
 * active while the caller's callback runs. The listeners registered in the constructor react to
 * package.json changes of the named package and to VFS deletes or renames, and they only flag the
 * matching services as deleted. Actual disposal waits for the next acquisition, skips services
 * that are in use, and restarts code analysis afterwards. terminateServices swaps in an empty map
 * and disposes everything it held.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.library.NodeModulesPackageJsonListener;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.service.JSLanguageServiceBase;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MultiRootJSLinterLanguageServiceManager<TService extends JSLanguageServiceBase> implements Disposable {
  protected static final Logger LOG = Logger.getInstance(MultiRootJSLinterLanguageServiceManager.class);
  protected final Project myProject;
  @NotNull
  private final DaemonCodeAnalyzer myDaemonCodeAnalyzer;
  /**
   * Holds the services currently handed to a useService callback that has not returned yet;
   * terminateUnusedServices skips these, so a flagged service is not disposed while a caller is
   * using it.
   */
  private final Set<ServiceInfo> myActiveServices = ContainerUtil.newConcurrentSet();
  /**
   * Keyed by package plus working directory, so the same linter package used from two directories
   * gets two separate services. The field is not final because terminateServices replaces the
   * whole map.
   */
  private ConcurrentHashMap<Location, ServiceInfo<TService> > myServices = new ConcurrentHashMap<>();
  private final String myPackageName;

  public MultiRootJSLinterLanguageServiceManager(@NotNull Project project,
                                                @NotNull NodeModulesDirectoryManager nodeModulesDirectoryManager,
                                                @NotNull final DaemonCodeAnalyzer daemonCodeAnalyzer,
                                                @NotNull final String packageName) {
    myProject = project;
    myDaemonCodeAnalyzer = daemonCodeAnalyzer;
    myPackageName = packageName;
    // Both listeners are registered inside a read action, and registration is skipped entirely if
    // the project is already disposed.
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      // Only package.json changes for the package named myPackageName are passed on to
      // handlePackageJsonChanged.
      nodeModulesDirectoryManager.addNodeModulesPackageJsonListener((changedPackageName, packageJson, changeType) -> {
        if (StringUtil.equals(changedPackageName, myPackageName)) {
          handlePackageJsonChanged(packageJson, changeType);
        }
      }, project);
      project.getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
        @Override
        public void after(@NotNull List<? extends VFileEvent> events) {
          for (VFileEvent event : events) {
            // Only deletes and real renames matter here; a name-property event whose old and new
            // values are equal is rejected by isRenameFileEvent.
            if (event instanceof VFileDeleteEvent || isRenameFileEvent(event)) {
              handleContainingDirectoryChanged(event);
            }
          }
        }
      });
    });
  }

  private static boolean isRenameFileEvent(@NotNull VFileEvent event) {
    if (event instanceof VFilePropertyChangeEvent) {
      VFilePropertyChangeEvent changeEvent = (VFilePropertyChangeEvent)event;
      return VirtualFile.PROP_NAME.equals(changeEvent.getPropertyName()) && !Objects.equals(changeEvent.getOldValue(), changeEvent.getNewValue());
    }
    return false;
  }

  /**
   * Flags every service whose package path equals the changed path or lies under it. For example,
   * deleting /p/node_modules flags the service for /p/node_modules/eslint.
   */
  private void handleContainingDirectoryChanged(@NotNull VFileEvent event) {
    String changed = event.getPath();
    for (Map.Entry<Location, ServiceInfo<TService> > entry : myServices.entrySet()) {
      String packagePath = entry.getKey().nodePackage.getSystemIndependentPath();
      if (FileUtil.isAncestor(changed, packagePath, false)) {
        markAsDeleted(packagePath, entry.getValue(), String.format("VFS event %s", event));
      }
    }
  }

  /**
   * Flags the services whose package directory is exactly the directory holding the changed
   * package.json, whatever the kind of change.
   */
  private void handlePackageJsonChanged(@NotNull VirtualFile packageJson, @NotNull NodeModulesPackageJsonListener.ChangeType changeType) {
    VirtualFile packageDir = packageJson.getParent();
    String changedPackagePath = packageDir != null ? packageDir.getPath() : null;
    for (Map.Entry<Location, ServiceInfo<TService> > entry : myServices.entrySet()) {
      String packagePath = entry.getKey().nodePackage.getSystemIndependentPath();
      if (StringUtil.equals(changedPackagePath, packagePath)) {
        markAsDeleted(packagePath, entry.getValue(), String.format("package.json was %s", changeType));
      }
    }
  }

  /**
   * Passes the callback the service for the file's resolved package, or null when no package
   * resolves. The callback's result or exception passes through unchanged, and the service counts
   * as active from before the callback starts until after it returns or throws.
   */
  public <TResult, TThrowable extends Throwable> TResult useService(@NotNull VirtualFile virtualFile,
                                                                    @NotNull NodePackageRef storedPackage,
                                                                    @NotNull Callback<? super TService, TResult, TThrowable> callback)
    throws TThrowable {
    // Package resolution, the working-directory lookup and the map access run inside one read
    // action; the callback itself runs outside it.
    ServiceInfo<TService> serviceInfo = ReadAction.compute(() -> {
      return acquireService(virtualFile, storedPackage);
    });

    if (serviceInfo != null) {
      myActiveServices.add(serviceInfo);
    }
    try {
      return callback.fun(serviceInfo != null ? serviceInfo.myService : null);
    }
    finally {
      if (serviceInfo != null) {
        myActiveServices.remove(serviceInfo);
      }
    }
  }

  @Nullable
  private ServiceInfo<TService> acquireService(@NotNull VirtualFile virtualFile, @NotNull NodePackageRef storedPackage) {
    NodePackage resolvedPackage = AutodetectLinterPackage.resolve(storedPackage, myProject, virtualFile, myPackageName);
    if (resolvedPackage == null) return null;
    VirtualFile workingDirectory = getWorkingDirectory(resolvedPackage, myProject, virtualFile);

    // Cleanup of flagged services happens only here, so a flagged service stays alive until the
    // next acquisition.
    terminateUnusedServices();
    // computeIfAbsent creates at most one service per Location even when calls run concurrently.
    ServiceInfo<TService> serviceInfo = myServices.computeIfAbsent(new Location(resolvedPackage, workingDirectory), k -> {
      LOG.debug(String.format("Creating new service for path %s", k.nodePackage.getSystemDependentPath()));
      return new ServiceInfo<>(createServiceInstance(resolvedPackage, k.workingDirectory));
    });
    // Reusing an existing entry clears a stale deleted flag, for example when the package
    // reappears at the same path after a delete event.
    serviceInfo.deleted = false;
    return serviceInfo;
  }

  @NotNull
  protected abstract TService createServiceInstance(@NotNull NodePackage resolvedPackage, @NotNull VirtualFile workingDirectory);

  /**
   * Removes and disposes each service that is flagged deleted and not active. The null check on
   * remove skips entries another thread already removed. Code analysis is restarted once if at
   * least one service was disposed.
   */
  private void terminateUnusedServices() {
    boolean changed = false;
    for (Map.Entry<Location, ServiceInfo<TService> > entry : myServices.entrySet()) {
      ServiceInfo serviceInfo = entry.getValue();
      if (!myActiveServices.contains(serviceInfo) && serviceInfo.deleted) {
        Location path = entry.getKey();
        serviceInfo = myServices.remove(path);
        if (serviceInfo != null) {
          LOG.debug(String.format("Terminating service with path %s because %s", path, "deleted"));
          Disposer.dispose(serviceInfo.myService);
          changed = true;
        }
      }
    }
    if (changed) {
      myDaemonCodeAnalyzer.restart();
    }
  }

  /**
   * The map is replaced before disposing, so acquisitions after this point start from an empty
   * map. Active services are disposed as well.
   */
  public void terminateServices() {
    Collection<ServiceInfo<TService>> oldServices = myServices.values();
    myServices = new ConcurrentHashMap<>();
    for (ServiceInfo serviceInfo : oldServices) {
      Disposer.dispose(serviceInfo.myService);
    }
  }

  @Override
  public void dispose() {
    terminateServices();
  }

  @FunctionalInterface
  public interface Callback<TService, TResult, TThrowable extends Throwable> {
    TResult fun(@Nullable TService service) throws TThrowable;
  }

  /**
   * Only sets the flag; the service is disposed later by terminateUnusedServices.
   */
  private static void markAsDeleted(String path, ServiceInfo info, String reason) {
    LOG.debug(String.format("Marking service with path %s as deleted because %s", path, reason));
    info.deleted = true;
  }

  @NotNull
  protected VirtualFile getWorkingDirectory(@NotNull NodePackage resolvedPackage, @NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile fromLocalNodeModules = getLocalNodeModulesParent(resolvedPackage, project);
    VirtualFile fromDeclaredDependency = getPackageJsonWithDependencyParentDir(file, project);
    if (fromLocalNodeModules != null && fromDeclaredDependency != null &&
        VfsUtilCore.isAncestor(fromLocalNodeModules, fromDeclaredDependency, false)) {
      return fromDeclaredDependency;
    }
    if (fromDeclaredDependency != null) {
      return fromDeclaredDependency;
    }
    if (fromLocalNodeModules != null) {
      return fromLocalNodeModules;
    }
    ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(project);
    VirtualFile packageJson = PackageJsonUtil.findUpPackageJson(file);
    return ObjectUtils.coalesce(packageJson != null ? packageJson.getParent() : null,
                                projectFileIndex.getContentRootForFile(file, false),
                                file.getParent());
  }

  @Nullable
  private static VirtualFile getLocalNodeModulesParent(@NotNull NodePackage resolvedPackage, @NotNull Project project) {
    VirtualFile packageVFile = LocalFileSystem.getInstance().findFileByPath(resolvedPackage.getSystemDependentPath());
    ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(project);

    VirtualFile packageParent = packageVFile != null ? packageVFile.getParent() : null;
    if (packageParent != null &&
        StringUtil.equals(packageParent.getNameSequence(), "node_modules") &&
        projectFileIndex.getContentRootForFile(packageParent, false) != null
      ) {
      return packageParent.getParent();
    }
    return null;
  }

  @Nullable
  private VirtualFile getPackageJsonWithDependencyParentDir(@NotNull VirtualFile file, @NotNull Project project) {
    Ref<VirtualFile> result = new Ref<>();
    // The processor returns false at the first match, so the walk stops there and the nearest
    // matching package.json wins.
    PackageJsonUtil.processUpPackageJsonFiles(project, file, packageJsonFile -> {
      PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJsonFile);
      if (data.isDependencyOfAnyType(myPackageName)) {
        result.set(packageJsonFile.getParent());
        return false;
      }
      return true;
    });
    return result.get();
  }

  /**
   * Map key for myServices; two locations are equal only when both the package and the working
   * directory are equal.
   */
  private static class Location {
    @NotNull
    private final NodePackage nodePackage;
    @NotNull
    private final VirtualFile workingDirectory;

    private Location(@NotNull NodePackage resolvedPackage, @NotNull VirtualFile workingDirectory) {
      this.nodePackage = resolvedPackage;
      this.workingDirectory = workingDirectory;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Location location = (Location)o;

      if (!nodePackage.equals(location.nodePackage)) return false;
      if (!workingDirectory.equals(location.workingDirectory)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = nodePackage.hashCode();
      result = 31 * result + workingDirectory.hashCode();
      return result;
    }
  }

  /**
   * Pairs a service with the flag set by markAsDeleted and cleared when acquireService reuses the
   * entry.
   */
  private static class ServiceInfo<T extends Disposable> {
    @NotNull
    private final T myService;
    private boolean deleted;

    private ServiceInfo(@NotNull T service) {
      myService = service;
    }
  }
}
