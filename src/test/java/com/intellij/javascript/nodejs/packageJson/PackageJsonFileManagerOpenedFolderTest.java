package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The registered package.json manager of a project opened at a folder, with the project's file index that the host hands it.
 */
class PackageJsonFileManagerOpenedFolderTest {
  @Test
  void aPackageJsonAddedInTheFolderIsTakenAndOneUnderNodeModulesIsNot(@TempDir Path dir) throws Exception {
    // Opening the folder through the host gives the project the file index that the manager uses.
    Project project = HostExample.loaded().open(dir);
    Files.createDirectories(dir.resolve("app/node_modules/lib"));
    VirtualFile app = find(Files.writeString(dir.resolve("app/package.json"), "{}"));
    VirtualFile lib = find(Files.writeString(dir.resolve("app/node_modules/lib/package.json"), "{}"));
    PackageJsonFileManager manager = PackageJsonFileManager.getInstance(project);
    // as the node_modules manager hands on each package.json that the host reports made
    manager.onPackageJsonAdded(app, false);
    manager.onPackageJsonAdded(lib, false);
    // Only the package.json outside node_modules is kept.
    assertEquals(Set.of(app), manager.getValidPackageJsonFiles());
  }

  private static VirtualFile find(Path path) {
    return LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
  }
}
