/*
 * Configures a per-project Node.js core library for a given interpreter and version. A queued
 * background task recreates a version-specific directory under the JavaScript config dir, starts
 * an asynchronous typings download, fetches the core module sources synchronously, then waits up
 * to one minute for the typings. On success it stores the version in project properties and
 * refreshes that directory in the virtual file system. In a project transaction it then removes
 * old libraries, commits library changes, associates the library with the requested roots and
 * fires a roots change. On IO or execution failure it only removes old libraries and commits if
 * anything changed.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreLibraryConfigurator {
  static final Logger LOG = Logger.getInstance(NodeCoreLibraryConfigurator.class);

  /**
   * Project property key holding the raw version string last configured; an absent or blank value
   * means nothing is configured.
   */
  private static final String NODE_CORE_LIBRARY_CONFIGURED_VERSION = "javascript.nodejs.core.library.configured.version";

  private final Project myProject;
  private final NodeCoreLibraryManager myCoreLibraryManager;
  /**
   * Written only by the test hooks below; volatile makes each write visible to other threads.
   */
  volatile List<VirtualFile> myTestCoreModuleFiles;

  public NodeCoreLibraryConfigurator(@NotNull Project project,
                                     @NotNull NodeCoreLibraryManager coreLibraryManager) {
    myProject = project;
    myCoreLibraryManager = coreLibraryManager;
  }

  @NotNull
  public static NodeCoreLibraryConfigurator getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeCoreLibraryConfigurator.class);
  }

  /**
   * Returns null for an empty or whitespace-only stored string; otherwise returns whatever
   * SemVer.parseFromText yields for it.
   */
  @Nullable
  public SemVer getConfiguredCoreLibraryVersion() {
    String value = getConfiguredCoreLibraryVersionStr();
    if (StringUtil.isEmptyOrSpaces(value)) {
      return null;
    }
    return SemVer.parseFromText(value);
  }

  /**
   * Never null: notNullize turns an absent property into an empty string.
   */
  @NotNull
  public String getConfiguredCoreLibraryVersionStr() {
    String value = PropertiesComponent.getInstance(myProject).getValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION);
    return StringUtil.notNullize(value);
  }

  private void setCoreLibraryConfigured(@NotNull String version) {
    PropertiesComponent.getInstance(myProject).setValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION, version, null);
  }

  @NotNull
  public NodeCoreLibraryManager getCoreLibraryManager() {
    return myCoreLibraryManager;
  }

  /**
   * Runs on the background task's thread. Both failure paths still reach scheduleLibrariesUpdate,
   * so onDone is eventually called either way.
   */
  private void configure(@NotNull NodeJsInterpreter interpreter,
                         @NotNull SemVer version,
                         @NotNull List<VirtualFile> rootsToAssociateWith,
                         @Nullable Runnable onDone) {
    try {
      // download sources and typings (with progress)
      String versionStr = version.getRawVersion();
      File nodeVersionDir = getNodeVersionDir(versionStr);
      // Deleting the whole version directory first means a rerun for the same version starts from
      // empty subdirectories instead of mixing in earlier files.
      FileUtil.delete(nodeVersionDir);
      File coreModulesSrcDir = getCoreModulesSrcDir(versionStr);
      FileUtil.createDirectory(coreModulesSrcDir);
      File typingsDir = getTypingsDir(versionStr);
      FileUtil.createDirectory(typingsDir);
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      NodeTypingsDownloader downloader = new NodeTypingsDownloader(interpreter, getNpmPackage(interpreter), typingsDir);
      // The download runs concurrently with the synchronous sources fetch below, and its future is
      // only awaited after that fetch finishes.
      Future<?> typingsInfoFuture = downloader.download(indicator);
      NodeCoreSourcesFetchSession session = new NodeCoreSourcesFetchSession(myProject, interpreter, coreModulesSrcDir);
      session.fetchSourcesSync();
      try {
        // Any exception here, including a timeout after one minute, is only logged, and the
        // configuration still counts as successful.
        typingsInfoFuture.get(1, TimeUnit.MINUTES);
      }
      catch (Exception e) {
        LOG.warn("Cannot download @types/node", e);
      }
      // Reached only when the sources fetch did not throw, so a stored version implies the fetch
      // completed.
      setCoreLibraryConfigured(versionStr);
      // update libraries in write thread
      refresh(nodeVersionDir, () -> scheduleLibrariesUpdate(true, rootsToAssociateWith, onDone));
    }
    catch (IOException | ExecutionException e) {
      LOG.warn("Cannot configure Node.js Core library", e);
      // On failure the version is not stored, and no root association or roots change follows, but
      // old libraries are still removed.
      scheduleLibrariesUpdate(false, rootsToAssociateWith, onDone);
    }
  }

  /**
   * Prefers the package NpmManager has for the interpreter. Otherwise it resolves the "npm"
   * reference against that interpreter, which may also give null.
   */
  @Nullable
  private NodePackage getNpmPackage(@NotNull NodeJsInterpreter interpreter) {
    NodePackage pkg = NpmManager.getInstance(myProject).getPackage(interpreter);
    if (pkg == null) {
      return NpmUtil.resolveRef(NodePackageRef.create("npm"), myProject, interpreter);
    }
    return pkg;
  }

  /**
   * Runs as an application-level transaction. The refresh happens inside a write action, and
   * finishRunnable runs after it in the same transaction, even when the directory could not be
   * found.
   */
  private static void refresh(@NotNull File nodeVersionDir, @NotNull Runnable finishRunnable) {
    TransactionGuard.submitTransaction(
      ApplicationManager.getApplication(),
      () -> {
        WriteAction.run(
          () -> {
            VirtualFile nodeVersionVirtualDir = VfsUtil.findFileByIoFile(nodeVersionDir, true);
            if (nodeVersionVirtualDir == null) {
              LOG.warn("Cannot find " + nodeVersionDir.getAbsolutePath() + ", refresh skipped");
            }
            else {
              LOG.debug("Refreshing " + nodeVersionVirtualDir.getPath());
              // Arguments mean synchronous, recursive, and reload children, so new files are
              // visible before finishRunnable continues.
              VfsUtil.markDirtyAndRefresh(false, true, true, nodeVersionVirtualDir);
            }
          });
        finishRunnable.run();
      });
  }

  /**
   * Runs as a project transaction, so the library commit, the mapping changes and onDone follow in
   * a fixed order.
   */
  private void scheduleLibrariesUpdate(boolean success,
                                       @NotNull List<VirtualFile> rootsToAssociateWith,
                                       @Nullable Runnable onDone) {
    TransactionGuard.submitTransaction(
      myProject,
      () -> {
        WriteAction.run(
          () -> {
            boolean changed = NodeCoreLibraryUtil.removeOldLibraries(myProject);
            // Commits when configuration succeeded or when removal changed something; a failure
            // with nothing removed leaves the libraries untouched.
            if (success || changed) {
              JSLibraryManager.getInstance(myProject).commitChanges();
            }
          });
        if (success) {
          associateWith(rootsToAssociateWith);
          // An empty runnable with the last argument true fires a roots-change event after the
          // mappings are updated.
          WriteAction.run(() -> ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true));
        }
        // Called on both the success and the failure path, after all write actions.
        if (onDone != null) {
          onDone.run();
        }
      });
  }

  private void associateWith(@NotNull List<VirtualFile> rootsToAssociateWith) {
    ScriptingLibraryMappings libraryMappings = JSLibraryMappings.getInstance(myProject);
    for (VirtualFile root : rootsToAssociateWith) {
      // A null root in the list, as supplied by configureAndAssociateWithProject, is logged as the
      // project itself.
      libraryMappings.associate(root, "Node.js Core", true);
      LOG.info("Library 'Node.js Core' have been associated with " + (root == null
                                                                      ? "project"
                                                                      : root.getPath()));
    }
  }

  @NotNull
  static File getNodeVersionDir(@NotNull String versionStr) {
    // The raw version becomes the directory name, e.g. version "8.9.4" maps to the config
    // JavaScript dir, then "nodejs", then "8.9.4".
    return new File(JSUtils.getConfigJavaScriptDirPath() + File.separatorChar + "nodejs" + File.separatorChar + versionStr);
  }

  @NotNull
  public static File getCoreModulesSrcDir(@NotNull String versionStr) {
    return new File(getNodeVersionDir(versionStr), "core-modules");
  }

  @NotNull
  public static File getTypingsDir(@NotNull String versionStr) {
    return new File(getNodeVersionDir(versionStr), "node-typings");
  }

  /**
   * Replaces the test module list, then commits library changes so the new list takes effect.
   */
  public void setCoreModulesForTests(@NotNull VirtualFile... testCoreModuleFiles) {
    myTestCoreModuleFiles = Arrays.asList(testCoreModuleFiles);
    JSLibraryManager.getInstance(myProject).commitChanges();
  }

  public void removeAllCoreModulesForTests() {
    myTestCoreModuleFiles = null;
    JSLibraryManager.getInstance(myProject).commitChanges();
  }

  public void configureAndAssociateWithProject(@NotNull NodeJsInterpreter interpreter,
                                               @NotNull SemVer version,
                                               @Nullable Runnable onDone) {
    // A single null root requests project-wide association.
    configureAndAssociateWith(interpreter, version, Collections.singletonList(null), onDone);
  }

  public void configureAndAssociateWith(@NotNull NodeJsInterpreter interpreter,
                                        @NotNull SemVer version,
                                        @NotNull List<VirtualFile> rootsToAssociateWith,
                                        @Nullable Runnable onDone) {
    // Must be called on the dispatch thread. The work itself runs in a cancellable task that
    // always stays in the background, with indeterminate progress.
    ApplicationManager.getApplication().assertIsDispatchThread();
    new Task.Backgroundable(myProject, "Configuring Node.js Coding Assistance...", true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        indicator.setIndeterminate(true);

        configure(interpreter, version, rootsToAssociateWith, onDone);
      }
    }.queue();
  }

  /**
   * Acts only when a version is stored: it clears the property and commits library changes in one
   * write action. Files on disk are left in place.
   */
  public void disable() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    String version = getConfiguredCoreLibraryVersionStr();
    if (StringUtil.isNotEmpty(version)) {
      ApplicationManager.getApplication().runWriteAction(
        () -> {
          PropertiesComponent.getInstance(myProject).unsetValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION);
          JSLibraryManager.getInstance(myProject).commitChanges();
        });
    }
  }
}
