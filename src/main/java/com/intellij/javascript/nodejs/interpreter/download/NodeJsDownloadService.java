/*
 * Downloads the Node.js release archive for this machine's operating system and architecture and
 * unpacks it under the IDE system folder. ensureInstalled then turns a downloadable interpreter
 * into a local one that points at the unpacked executable. Every path comes from the release name,
 * built from the interpreter's version and the platform name, so the folder, executable and
 * node_modules helpers agree with what install extracts. ensureInstalled first looks for the
 * executable. Only when it is absent does it start a cancellable background task that downloads,
 * extracts, deletes the archive and hands the result to the UI thread, or raises an error
 * notification.
 */
package com.intellij.javascript.nodejs.interpreter.download;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.Consumer;
import com.intellij.util.io.HttpRequests;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads Node.js releases from nodejs.org and unpacks them into {@link #getInstallDirectory()},
 * one folder per release named as the release archive: {@code node-v18.18.2-linux-x64}.
 */
public class NodeJsDownloadService {
  private static final Logger LOG = Logger.getInstance(NodeJsDownloadService.class);
  private static final String DIST_URL = "https://nodejs.org/dist/";
  /**
   * Five minutes: the longest tar may run before the extraction counts as failed.
   */
  private static final int EXTRACT_TIMEOUT_MILLIS = 5 * 60 * 1000;

  /**
   * A single shared instance; the service keeps no per-instance state.
   */
  private static final NodeJsDownloadService INSTANCE = new NodeJsDownloadService();

  @NotNull
  public static NodeJsDownloadService getInstance() {
    return INSTANCE;
  }

  @NotNull
  public static String getInstallDirectory() {
    // The folder is named nodejs and sits under the IDE system path, with separators converted for
    // the current OS.
    return FileUtil.toSystemDependentName(PathManager.getSystemPath() + "/nodejs");
  }

  /**
   * @return the platform part of the release archive names ("linux-x64", "darwin-arm64", "win-x64"), or null if
   * no release is built for this machine
   */
  @Nullable
  static String getPlatformName() {
    String arch = System.getProperty("os.arch", "");
    // Both amd64 and x86_64 map to x64, and both aarch64 and arm64 map to arm64; any other
    // architecture gives null.
    String archName = "amd64".equals(arch) || "x86_64".equals(arch) ? "x64"
                      : "aarch64".equals(arch) || "arm64".equals(arch) ? "arm64"
                      : null;
    if (archName == null) return null;
    // The architecture is checked before the OS, so Linux on x86_64 gives linux-x64 and macOS on
    // aarch64 gives darwin-arm64.
    if (SystemInfo.isWindows) return "win-" + archName;
    if (SystemInfo.isMac) return "darwin-" + archName;
    if (SystemInfo.isLinux) return "linux-" + archName;
    return null;
  }

  @NotNull
  static String getReleaseName(@NotNull NodeJsDownloadableInterpreter interpreter) {
    // For version 18.18.2 on linux-x64 this gives node-v18.18.2-linux-x64.
    return "node-v" + interpreter.getVersion().getParsedVersion() + "-" + getPlatformName();
  }

  @NotNull
  static File getReleaseDirectory(@NotNull NodeJsDownloadableInterpreter interpreter) {
    return new File(getInstallDirectory(), getReleaseName(interpreter));
  }

  @NotNull
  static File getInterpreterFile(@NotNull NodeJsDownloadableInterpreter interpreter) {
    File releaseDir = getReleaseDirectory(interpreter);
    // On Windows node.exe sits at the top of the release folder; elsewhere the executable is
    // bin/node.
    return SystemInfo.isWindows ? new File(releaseDir, "node.exe") : new File(releaseDir, "bin/node");
  }

  /**
   * @return the folder where the global packages of the release are installed, ending with a separator
   */
  @NotNull
  static String getGlobalNodeModulesDirectory(@NotNull NodeJsDownloadableInterpreter interpreter) {
    File releaseDir = getReleaseDirectory(interpreter);
    // Global packages live in node_modules on Windows and in lib/node_modules elsewhere.
    File dir = SystemInfo.isWindows ? new File(releaseDir, "node_modules") : new File(releaseDir, "lib/node_modules");
    // The trailing separator lets callers append a package name directly, as
    // getNpmInstallDirectory and DownloadableNodePackage do.
    return dir.getPath() + File.separator;
  }

  /**
   * @return the folder of the npm package bundled with the release, ending with a separator
   */
  @NotNull
  public static String getNpmInstallDirectory(@NotNull NodeJsDownloadableInterpreter interpreter) {
    return getGlobalNodeModulesDirectory(interpreter) + "npm" + File.separator;
  }

  /**
   * Gives the consumer the interpreter to run: the given one, or, for a downloadable release, the local
   * interpreter it is installed as (downloaded first in the background when needed). The consumer is called on
   * the UI thread, and not at all when the download fails.
   */
  public void ensureInstalled(@Nullable Project project,
                              @NotNull NodeJsInterpreter interpreter,
                              @NotNull Consumer<? super NodeJsInterpreter> consumer) {
    // An interpreter that is not downloadable goes straight to the consumer, on the caller's
    // thread.
    if (!(interpreter instanceof NodeJsDownloadableInterpreter)) {
      consumer.consume(interpreter);
      return;
    }
    NodeJsDownloadableInterpreter downloadable = (NodeJsDownloadableInterpreter)interpreter;
    File interpreterFile = getInterpreterFile(downloadable);
    // An existing executable means the release is already unpacked, so nothing is downloaded and
    // the consumer runs immediately on the current thread.
    if (interpreterFile.isFile()) {
      consumer.consume(new NodeJsLocalInterpreter(interpreterFile.getAbsolutePath()));
      return;
    }
    // The true argument lets the user cancel the task; the title shows the version being fetched.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Downloading Node.js " + downloadable.getVersion().getParsedVersion(), true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          install(downloadable, indicator);
          NodeJsLocalInterpreter installed = new NodeJsLocalInterpreter(interpreterFile.getAbsolutePath());
          // run executes on a background thread, so the consumer is posted to the UI thread with
          // invokeLater.
          ApplicationManager.getApplication().invokeLater(() -> consumer.consume(installed));
        }
        catch (IOException | ExecutionException e) {
          // On an I/O or process failure the error is logged and shown as an error notification,
          // and the consumer is never called.
          LOG.warn("Cannot install " + getReleaseName(downloadable), e);
          new Notification("Node.js", "Cannot download Node.js " + downloadable.getVersion().getParsedVersion(),
                           String.valueOf(e.getMessage()), NotificationType.ERROR).notify(project);
        }
      }
    });
  }

  private static void install(@NotNull NodeJsDownloadableInterpreter interpreter, @NotNull ProgressIndicator indicator)
    throws IOException, ExecutionException {
    String releaseName = getReleaseName(interpreter);
    // Windows releases are fetched as zip archives and the others as gzipped tarballs, for example
    // node-v18.18.2-linux-x64.tar.gz.
    String archiveName = releaseName + (SystemInfo.isWindows ? ".zip" : ".tar.gz");
    // The URL is the dist root, then the version folder prefixed with v, then the archive name.
    String url = DIST_URL + "v" + interpreter.getVersion().getParsedVersion() + "/" + archiveName;
    File installDir = new File(getInstallDirectory());
    // The install folder is created on first use; if it cannot be created, the method fails before
    // any download starts.
    if (!installDir.isDirectory() && !installDir.mkdirs()) {
      throw new IOException("Cannot create " + installDir);
    }
    // The archive is saved next to the release folders, inside the same install folder.
    File archive = new File(installDir, archiveName);
    indicator.setText("Downloading " + url);
    // gzip(false) turns off the request's own gzip handling, so the archive bytes are saved
    // unchanged; the indicator shows progress.
    HttpRequests.request(url).gzip(false).connect(request -> request.saveToFile(archive, indicator));
    try {
      indicator.setText("Extracting " + archiveName);
      if (SystemInfo.isWindows) {
        unzip(archive, installDir);
      }
      else {
        untar(archive, installDir);
      }
    }
    finally {
      // The archive is deleted whether extraction succeeds or throws, so a later attempt downloads
      // it again.
      FileUtil.delete(archive);
    }
    // Success is judged by the expected executable existing, which also catches an archive whose
    // top folder differs from the release name.
    if (!getInterpreterFile(interpreter).isFile()) {
      throw new IOException("No Node.js executable in " + archiveName);
    }
  }

  private static void untar(@NotNull File archive, @NotNull File targetDir) throws ExecutionException {
    // Extraction runs the system tar; -C unpacks into the install folder, where the archive's own
    // top folder becomes the release folder.
    GeneralCommandLine commandLine = new GeneralCommandLine("tar", "-xzf", archive.getAbsolutePath(), "-C", targetDir.getAbsolutePath());
    // Waits at most the timeout, and the true argument destroys the process when that timeout is
    // reached.
    ProcessOutput output = new CapturingProcessHandler(commandLine).runProcess(EXTRACT_TIMEOUT_MILLIS, true);
    // A timeout and a non-zero exit code both fail, with tar's stderr in the message.
    if (output.isTimeout() || output.getExitCode() != 0) {
      throw new ExecutionException("'" + commandLine.getCommandLineString() + "' failed: " + output.getStderr());
    }
  }

  private static void unzip(@NotNull File archive, @NotNull File targetDir) throws IOException {
    // The target is normalised once so that each entry's resolved path can be compared with it.
    Path target = targetDir.toPath().toAbsolutePath().normalize();
    try (InputStream in = Files.newInputStream(archive.toPath()); ZipInputStream zip = new ZipInputStream(in)) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        Path path = target.resolve(entry.getName()).normalize();
        // An entry whose normalised path leaves the target, such as ../x, is rejected before
        // anything is written for it.
        if (!path.startsWith(target)) {
          throw new IOException("Bad archive entry: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(path);
        }
        else {
          // Parent folders are created for files too, since a zip may list a file without a
          // separate entry for its directory.
          Files.createDirectories(path.getParent());
          // Files.copy reads only the current entry from the zip stream before getNextEntry moves
          // on; existing files are overwritten.
          Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
