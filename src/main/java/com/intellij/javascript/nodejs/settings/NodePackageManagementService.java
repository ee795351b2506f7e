/*
 * Connects Node.js packages to the generic package-management contract used by the packages UI.
 * Remote names come from NodePackageListProvider, installed packages come from
 * NodeInstalledPackagesProvider, and versions or details come from a NodePackageInfoManager bound
 * to this project and interpreter. Installs run a PackageInstaller through ProgressManager.
 * Uninstalls and updates run on a pooled thread and go through runNpmCommand, which picks a
 * working directory, builds the npm command line, runs it to completion and reports start and
 * finish to the listener. Those listener calls are posted with invokeLater under any modality.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.packages.NodePackageInfo;
import com.intellij.javascript.nodejs.packages.NodePackageInfoException;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.modules.PackageInstaller;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.packaging.InstalledPackage;
import com.intellij.webcore.packaging.PackageManagementService;
import com.intellij.webcore.packaging.PackageManagementServiceEx;
import com.intellij.webcore.packaging.RepoPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageManagementService extends PackageManagementServiceEx {
  private static final Logger LOG = Logger.getInstance(NodePackageManagementService.class);

  private final Project myProject;
  private final NodeJsInterpreter myInterpreter;
  private final NodePackageInfoManager myManager;

  public NodePackageManagementService(@NotNull Project project, @NotNull NodeJsInterpreter interpreter) {
    myProject = project;
    myInterpreter = interpreter;
    // Every fetch* method sends its request through this one manager, so it always queries with
    // the interpreter the service was created for.
    myManager = new NodePackageInfoManager(project, interpreter);
  }

  @Override
  public int compareVersions(@NotNull String version1, @NotNull String version2) {
    return NodePackageVersionUtil.comparePackageVersions(version1, version2);
  }

  @Override
  public List<RepoPackage> getAllPackages() throws IOException {
    List<String> names = NodePackageListProvider.getInstance().listAllRemotePackageNames();
    // Each remote name becomes a RepoPackage that carries only the name; the other two constructor
    // arguments are null.
    return ContainerUtil.map(names, name -> new RepoPackage(name, null, null));
  }

  @Override
  public List<RepoPackage> reloadAllPackages() throws IOException {
    // A reload repeats the same listing call, so any caching depends on the list provider.
    return getAllPackages();
  }

  @Override
  public Collection<InstalledPackage> getInstalledPackages() {
    // A disposed project yields an empty list before its base directory is touched.
    if (myProject.isDisposed()) {
      return Collections.emptyList();
    }
    NodeInstalledPackagesProvider provider = NodeInstalledPackagesProvider.getInstance();
    VirtualFile dir = myProject.getBaseDir();
    // The provider gets a null directory when the base dir is missing, invalid or not a directory.
    File ioDir = dir != null && dir.isValid() && dir.isDirectory() ? VfsUtilCore.virtualToIoFile(dir) : null;
    Collection<NodeInstalledPackage> nodePackages = provider.listInstalledPackages(ioDir, NodeJsLocalInterpreter.tryCast(myInterpreter));
    NodeInstalledPackage[] array = nodePackages.toArray(new NodeInstalledPackage[0]);
    // Local packages sort before global ones, and each group is ordered by case-sensitive name.
    // For example, global "a", local "z" and local "b" become b, z, a.
    Arrays.sort(array, (p1, p2) -> {
      if (p1.isGlobal() != p2.isGlobal()) {
        return p1.isGlobal() ? 1  : -1;
      }
      else {
        return p1.getName().compareTo(p2.getName());
      }
    });
    return Arrays.asList(array);
  }

  @Override
  public void installPackage(RepoPackage repoPackage, @Nullable String version, boolean forceUpgrade, @Nullable String extraOptions,
                             PackageManagementService.Listener listener, boolean installToUser) {
    VirtualFile baseDir = myProject.getBaseDir();
    // Without a base directory the method returns and the listener is never notified.
    if (baseDir == null) return;
    // The package goes into the project base directory; forceUpgrade and installToUser are not
    // passed on to the installer.
    ProgressManager.getInstance().run(
      new PackageInstaller(myProject, myInterpreter, repoPackage.getName(), version, VfsUtilCore.virtualToIoFile(baseDir), listener, extraOptions)
    );
  }

  @Override
  public void installPackage(RepoPackage repoPackage, @Nullable String version, @Nullable String extraOptions,
                             PackageManagementService.Listener listener, @NotNull File workingDir) {
    ProgressManager.getInstance().run(
      new PackageInstaller(myProject, myInterpreter, repoPackage.getName(), version, workingDir, listener, extraOptions)
    );
  }

  @Override
  public void uninstallPackages(List<InstalledPackage> installedPackages, PackageManagementService.Listener listener) {
    // One pooled thread handles the whole list, uninstalling packages one after another with a
    // separate npm process each; entries that are not NodeInstalledPackage are skipped without
    // notifying the listener.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      for (InstalledPackage installedPackage : installedPackages) {
        if (installedPackage instanceof NodeInstalledPackage) {
          uninstallPackage((NodeInstalledPackage)installedPackage, listener);
        }
      }
    });
  }

  private void uninstallPackage(@NotNull NodeInstalledPackage installedPackage, @NotNull Listener listener) {
    List<String> args = new ArrayList<>();
    if (installedPackage.isGlobal()) {
      // A global package needs -g so npm removes it from the global location rather than from the
      // working directory.
      args.add("-g");
    }
    args.add(installedPackage.getName());
    runNpmCommand(installedPackage.getName(), installedPackage, NpmCommand.UNINSTALL, args, listener);
  }

  @Override
  public void fetchPackageVersions(String packageName, CatchingConsumer<List<String>, Exception> consumer) {
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo packageInfo) {
        // A null info with no exception means the consumer is never called.
        if (packageInfo != null) {
          consumer.consume(packageInfo.getVersions());
        }
      }
      @Override
      public void onException(@NotNull Exception e) {
        consumer.consume(e);
      }
    });
  }

  @Override
  public void fetchPackageDetails(String packageName, CatchingConsumer<String, Exception> consumer) {
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(packageName) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo packageInfo) {
        if (packageInfo != null) {
          consumer.consume(packageInfo.formatHtmlDescription());
        }
      }
      @Override
      public void onException(@NotNull Exception e) {
        // An info exception gets its HTML description delivered in place of the exception itself,
        // so the consumer receives one call.
        if (e instanceof NodePackageInfoException) {
          NodePackageInfoException infoException = (NodePackageInfoException)e;
          consumer.consume(infoException.formatHtmlDescription());
        }
        else {
          consumer.consume(e);
        }
      }
    });
  }

  @Override
  public void updatePackage(@NotNull InstalledPackage installedPackage, @Nullable String version, @NotNull Listener listener) {
    NodeInstalledPackage pkg = ObjectUtils.tryCast(installedPackage, NodeInstalledPackage.class);
    // A package that is not a NodeInstalledPackage is ignored, and the listener hears nothing.
    if (pkg == null) {
      return;
    }
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      List<String> args = ContainerUtil.newArrayList(pkg.getName() + (version != null ? '@' + version : ""));
      runNpmCommand(pkg.getName(), pkg, NpmCommand.ADD, args, listener);
    });
  }

  @Override
  public void fetchLatestVersion(@NotNull InstalledPackage pkg, @NotNull CatchingConsumer<String, Exception> consumer) {
    myManager.fetchPackageInfo(new NodePackageInfoManager.PackageInfoConsumer(pkg.getName(), false) {
      @Override
      public void onPackageInfo(@Nullable NodePackageInfo packageInfo) {
        if (packageInfo != null) {
          consumer.consume(packageInfo.getLatestVersion());
        }
        else {
          // Unlike the other fetches, a null info still reaches the consumer, as null; the cast
          // selects the String overload of consume.
          consumer.consume((String) null);
        }
      }

      @Override
      public void onException(@NotNull Exception e) {
        consumer.consume(e);
      }
    });
  }

  @Nullable
  private File guessWorkingDir(@Nullable NodeInstalledPackage pkg) {
    if (pkg != null) {
      // The package's own folder is left by taking the parent of its source root, and a parent
      // named node_modules is skipped as well. For example, /p/node_modules/lodash gives /p. A
      // parent with any other name is used as it stands.
      File workingDir = pkg.getSourceRootDir().getParentFile();
      if (workingDir != null && workingDir.getName().equals("node_modules")) {
        workingDir = workingDir.getParentFile();
      }
      if (workingDir != null) {
        return workingDir;
      }
    }
    // When there is no package or no usable parent, the project base directory is the fallback.
    VirtualFile baseDir = myProject.getBaseDir();
    return baseDir != null ? VfsUtilCore.virtualToIoFile(baseDir) : null;
  }

  private void runNpmCommand(@NotNull String packageName,
                             @Nullable NodeInstalledPackage pkg,
                             @NotNull NpmCommand command,
                             @NotNull List<String> args,
                             @NotNull Listener listener) {
    File workingDir = guessWorkingDir(pkg);
    // The failure is logged and reported to the listener as a finished operation with an error,
    // posted to the UI thread like the normal completion.
    if (workingDir == null) {
      String message = "Cannot determine working directory for " + packageName + ": " + args;
      LOG.warn(message);
      ApplicationManager.getApplication().invokeLater(() -> {
        listener.operationFinished(packageName, ErrorDescription.fromMessage(message));
      }, ModalityState.any());
      return;
    }
    GeneralCommandLine commandLine = PackageInstaller.computeAndReportIfFailed(
      listener, packageName, () -> NpmUtil.createNpmCommandLine(myProject, workingDir, myInterpreter, command, args));
    // A null command line ends the method here, without an operationStarted or operationFinished
    // call from this method.
    if (commandLine == null) {
      return;
    }

    // The Ref lets the finally lambda read a message set in either the try or the catch; it stays
    // null when npm exits with 0.
    Ref<String> errorMessageRef = Ref.create();
    try {
      // operationStarted is only posted, not awaited, so the process may already be running when
      // the listener sees it.
      ApplicationManager.getApplication().invokeLater(() -> {
        listener.operationStarted(packageName);
      }, ModalityState.any());
      CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
      // runProcess blocks this pooled thread until npm exits and captures its output for the error
      // message.
      ProcessOutput output = processHandler.runProcess();
      if (output.getExitCode() != 0) {
        errorMessageRef.set(NodeCommandLineUtil.formatErrorMessage(commandLine, output));
      }
    }
    catch (ExecutionException e) {
      errorMessageRef.set(e.getMessage());
    }
    finally {
      // Because this sits in finally, operationFinished is posted even after an
      // ExecutionException; the asynchronous refresh then lets the IDE see the files npm changed.
      ApplicationManager.getApplication().invokeLater(() -> {
        listener.operationFinished(packageName, ErrorDescription.fromMessage(errorMessageRef.get()));
        LocalFileSystem.getInstance().refresh(true);
      }, ModalityState.any());
    }
  }
}
