/*
 * Sets up a package.json that depends on @scope/pkg while node_modules holds only @scope/other,
 * opens the folder as a project, and inspects a file that requires @scope/pkg. Problems are
 * filtered by the inspection's bracketed short name at their end, and exactly one must remain; a
 * second inspect call supplies the full list as the failure message.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The inspection that reports modules a file requires but that are not installed.
 */
class NpmUsedModulesInstalledInspectionTest {
  @Test
  void aScopedModuleIsMissingWhenOnlyAnotherModuleOfItsScopeIsInstalled(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    Files.writeString(dir.resolve("package.json"), "{\"name\": \"app\", \"dependencies\": {\"@scope/pkg\": \"1.0.0\"}}\n");
    Path other = Files.createDirectories(dir.resolve("node_modules/@scope/other"));
    // The sibling package gives node_modules/@scope real content, so the test separates the scope
    // folder from the package itself.
    Files.writeString(other.resolve("package.json"), "{\"name\": \"@scope/other\", \"version\": \"1.0.0\"}\n");
    Files.writeString(other.resolve("index.js"), "module.exports = {};\n");
    Path path = Files.writeString(dir.resolve("a.js"), "var pkg = require('@scope/pkg');\n");
    PsiFile file = PsiManager.getInstance(host.open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    List<String> problems = host.inspect(file).stream()
      .filter(problem -> problem.endsWith("[NpmUsedModulesInstalledInspection]")).collect(Collectors.toList());
    assertEquals(1, problems.size(), String.valueOf(host.inspect(file)));
  }
}
