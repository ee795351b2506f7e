/*
 * Opens the temporary folder as a project and checks the label that getFileNamePart gives: the
 * bare name at the root and the relative path one folder down. The file helper writes to disk, so
 * lib is created first.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSModulesDiagramUtilsTest {
  /**
   * JUnit injects this folder before each test, so the file helper can use it without a parameter.
   */
  @TempDir
  Path dir;

  @Test
  void aFileInTheProjectFolderIsNamedByItsNameAndOneBelowItWithItsFolder() throws Exception {
    Project project = HostExample.loaded().open(dir);
    Files.createDirectories(dir.resolve("lib"));
    assertEquals("a.js", JSModulesDiagramUtils.getFileNamePart(file(project, "a.js")));
    assertEquals("lib/b.js", JSModulesDiagramUtils.getFileNamePart(file(project, "lib/b.js")));
  }

  private PsiFile file(Project project, String name) throws Exception {
    Path path = Files.writeString(dir.resolve(name), "export default 1;");
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }
}
