/*
 * Checks that duplicate-declaration warnings for a file on disk are reported when the file is read
 * through a project opened at its folder, and that none are reported when it is read through the
 * host's default project. The file is written to a temporary folder, looked up through the local
 * file system, and then fetched from each project's PSI manager.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSAnnotatorProblemReporterTest {
  @Test
  void theProblemsOfAFileOnDiskAreReportedInTheProjectOfItsFolderOnly(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    Path path = Files.writeString(dir.resolve("a.js"), "var dup = 1;\nvar dup = 2;\n");
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
    // Each of the two declarations of dup gets its own warning on its own line.
    assertEquals(List.of("line 1: WARNING Duplicate declaration [JSAnnotator]", "line 2: WARNING Duplicate declaration [JSAnnotator]"),
                 host.annotate(PsiManager.getInstance(host.open(dir)).findFile(file)));
    // a file out of the project's content is not the project's to report on
    assertEquals(List.of(), host.annotate(PsiManager.getInstance(host.getProject()).findFile(file)));
  }
}
