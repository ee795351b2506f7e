/*
 * Checks that the package.json manager's startup activity throws away the stored list of
 * package.json paths and takes the files that FilenameIndex finds in the project's content scope
 * instead. The test first loads a state holding one path and confirms that the manager reports
 * that file, then notes the modification count. It finds the startup activity among the registered
 * post-startup activities, runs it, and waits for the non-urgent executor to reach an empty task.
 * After that the count must have risen by exactly one, and the files must match the index.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.concurrency.NonUrgentExecutor;
import example.FolderProject;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PackageJsonFileManagerTest {
  @Test
  void atStartupTheStoredPackageJsonFilesAreReplacedByThoseThatTheIndexFinds(@TempDir Path dir) throws Exception {
    HostExample.loaded();
    FolderProject project = new FolderProject(dir);
    Path path = Files.writeString(dir.resolve("package.json"), "{\"name\": \"shop\"}");
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
    PackageJsonFileManager manager = PackageJsonFileManager.getInstance(project);
    // The state holds paths as strings, and the manager turns them back into the file written
    // above.
    manager.loadState(new PackageJsonFileManager.State(List.of(packageJson.getPath())));
    assertEquals(Set.of(packageJson), manager.getValidPackageJsonFiles());
    long count = manager.getModificationTracker().getModificationCount();

    // The activity is picked by its class from the registered extensions, so the test runs the
    // instance the host registered, and orElseThrow fails the test if none is there.
    StartupActivity activity = ExtensionPointName.create("com.intellij.postStartupActivity").getExtensionList().stream()
      .filter(PackageJsonFileManager.MyStartupActivity.class::isInstance).map(StartupActivity.class::cast).findFirst().orElseThrow();
    // runActivity only queues the scan, and the empty task sent next to the same executor is what
    // the test waits on.
    activity.runActivity(project);
    // the scan runs on the non-urgent executor, one task after another
    CompletableFuture.runAsync(() -> {}, NonUrgentExecutor.getInstance()).get(10, TimeUnit.SECONDS);

    // The rescan must raise the count by exactly one, so a scan that bumps it twice or not at all
    // fails.
    assertEquals(count + 1, manager.getModificationTracker().getModificationCount());
    assertEquals(new HashSet<>(FilenameIndex.getVirtualFilesByName(project, "package.json", ProjectScope.getContentScope(project))),
                 manager.getValidPackageJsonFiles());
  }
}
