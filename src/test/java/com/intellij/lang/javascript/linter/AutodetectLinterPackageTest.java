/*
 * Builds a nested-project layout on disk: a root package.json with node_modules/eslint installed,
 * and packages/app with its own package.json declaring eslint but nothing installed beside it. The
 * source file lies in the nested folder, and the resolved package must be the root copy. Paths are
 * compared in canonical form, so links inside the temporary folder do not affect the result.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The linter package that "detect automatically" finds for a file.
 */
class AutodetectLinterPackageTest {
  @Test
  void aPackageDeclaredInANestedProjectResolvesToTheCopyInstalledAboveIt(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    Files.writeString(dir.resolve("package.json"), "{\"name\": \"root\", \"devDependencies\": {\"eslint\": \"7.0.0\"}}\n");
    Path eslint = Files.createDirectories(dir.resolve("node_modules/eslint"));
    Files.writeString(eslint.resolve("package.json"), "{\"name\": \"eslint\", \"version\": \"7.0.0\"}\n");
    Path sub = Files.createDirectories(dir.resolve("packages/app"));
    Files.writeString(sub.resolve("package.json"), "{\"name\": \"app\", \"devDependencies\": {\"eslint\": \"7.0.0\"}}\n");
    Path source = Files.writeString(sub.resolve("a.js"), "var a = 1;\n");
    Project project = host.open(dir);
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(source.toFile());
    // The lookup runs inside a read action, which the platform requires for PSI and virtual file
    // access.
    NodePackage resolved = ReadAction.compute(() -> AutodetectLinterPackage.resolve(AutodetectLinterPackage.INSTANCE, project, file, "eslint"));
    // Both sides go through getCanonicalPath, so a separator or link difference in the temporary
    // path does not fail the comparison.
    assertEquals(eslint.toFile().getCanonicalPath(), new File(resolved.getSystemDependentPath()).getCanonicalPath());
  }
}
