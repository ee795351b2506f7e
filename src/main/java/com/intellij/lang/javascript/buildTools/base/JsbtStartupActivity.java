/*
 * On project open, this notifies the node-modules and package.json managers and then makes each
 * registered build-tool service available. A service with known buildfiles gets its tool window
 * enabled at once. A service that has not yet been scanned is marked as scanned and collected for
 * detection. Detection first waits for an asynchronous refresh of the local file system, then
 * scans content roots under a read action on a pooled thread. Any files found go back to the UI
 * thread, where they are registered and the tool window is enabled. Each queued step is dropped
 * once the project is disposed.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonUpdateNotifier;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JsbtStartupActivity implements StartupActivity, DumbAware {

  private static final Logger LOG = Logger.getInstance(JsbtStartupActivity.class);

  @Override
  public void runActivity(@NotNull Project project) {
    NodeModulesDirectoryManager.getInstance(project).onProjectOpened();

    // In unit test mode only the node-modules manager is notified, and the package.json notifier
    // and buildfile detection are skipped.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }

    PackageJsonUpdateNotifier.getInstance(project).onProjectOpened();

    List<JsbtService> servicesForDetection = ContainerUtil.newSmartList();
    for (JsbtService service : JsbtService.EP_NAME.getExtensions()) {
      JsbtFileManager fileManager = service.getFileManager(project);
      // detection is done only once per file manager.
      if (fileManager.hasBuildfiles()) {
        // The file manager already holds its buildfiles, so nothing is added and only the tool
        // window is switched on.
        setAvailable(project, service, Collections.emptyList());
      } else if (!fileManager.isDetectionDone()) {
        // The flag is set before the scan is even scheduled, so it stays set even when the scan
        // later finds nothing or never runs.
        fileManager.setDetectionDone();
        servicesForDetection.add(service);
        LOG.info("Detecting buildfiles for " + fileManager.getClass().getName());
      }
    }

    if (!servicesForDetection.isEmpty()) {
      scheduleDetection(project, servicesForDetection);
    }
  }

  /**
   * The first refresh flag makes it asynchronous and the second makes it recursive. The finish
   * callback starts the scan, so detection sees the refreshed file tree. The outer invokeLater is
   * skipped if the project is disposed first.
   */
  private static void scheduleDetection(@NotNull final Project project, @NotNull final List<JsbtService> servicesForDetection) {
    /* Refresh the local file system roots first, then detect on a pooled thread */
    ApplicationManager.getApplication().invokeLater(
      () -> RefreshQueue.getInstance().refresh(
        true, true,
        () -> ApplicationManager.getApplication().executeOnPooledThread(() -> doDetect(project, servicesForDetection)),
        ManagingFS.getInstance().getRoots(LocalFileSystem.getInstance())
      ),
      ModalityState.NON_MODAL,
      project.getDisposed());
  }

  private static void doDetect(@NotNull final Project project, @NotNull final List<JsbtService> servicesForDetection) {
    ApplicationManager.getApplication().runReadAction(() -> {
      // The pooled thread may start after the project has closed, so disposal is checked again
      // inside the read action.
      if (project.isDisposed()) {
        return;
      }
      for (JsbtService service : servicesForDetection) {
        List<VirtualFile> buildfiles = service.detectAllBuildfilesInContentRoots(project, true, true);
        LOG.info("Found " + buildfiles + " for " + service.getClass().getName());
        // Found files are registered only when a Node.js interpreter is available; otherwise the
        // result is logged and dropped.
        if (!buildfiles.isEmpty() && NodeJsInterpreterManager.getInstance(project).isInterpreterAvailable()) {
          setAvailable(project, service, buildfiles);
        }
      }
    });
  }

  private static void setAvailable(@NotNull Project project, @NotNull JsbtService service, @NotNull List<VirtualFile> buildfilesToAdd) {
    // Buildfiles are added before the tool window is enabled, so the window sees them; with an
    // empty list, only the window is enabled.
    ApplicationManager.getApplication().invokeLater(
      () -> {
        for (VirtualFile buildfile : buildfilesToAdd) {
          service.getFileManager(project).addBuildfile(buildfile);
        }
        service.getToolWindowManager(project).setAvailable();
      }, project.getDisposed());
  }
}
