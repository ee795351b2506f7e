/*
 * Checks, in a project opened at a temporary folder, that the package.json notifier configuration
 * treats the package.json at the folder's root as essential and the one in the app subfolder as
 * not. Both files are written to disk and found through the local file system before the
 * configuration, taken from the project's services, is asked.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registered configuration of the package.json update notifier, in a project opened at a folder.
 */
class PackageJsonNotifierConfigurationTest {
  @Test
  void thePackageJsonOfTheFolderIsEssentialAndOneInASubfolderIsNot(@TempDir Path dir) throws Exception {
    Project project = HostExample.loaded().open(dir);
    // The subfolder has to exist before its package.json can be written.
    Files.createDirectories(dir.resolve("app"));
    VirtualFile root = LocalFileSystem.getInstance().findFileByIoFile(Files.writeString(dir.resolve("package.json"), "{}").toFile());
    VirtualFile nested = LocalFileSystem.getInstance().findFileByIoFile(Files.writeString(dir.resolve("app/package.json"), "{}").toFile());
    PackageJsonNotifierConfiguration configuration = ServiceManager.getService(project, PackageJsonNotifierConfiguration.class);
    assertTrue(configuration.isEssential(root));
    assertFalse(configuration.isEssential(nested));
  }
}
