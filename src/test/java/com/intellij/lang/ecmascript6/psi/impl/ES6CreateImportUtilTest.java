/*
 * Checks that findParentLibraryDirectory looks for an enclosing package only up to the project
 * folder. The project is dir/node_modules/app, and it holds a package of its own at
 * app/node_modules/lib.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ES6CreateImportUtilTest {
  private static VirtualFile file(Path path) {
    return LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
  }

  @Test
  void theLibraryOfAFileIsLookedForUpToTheProjectFolder(@TempDir Path dir) throws Exception {
    // the project is itself a package under a node_modules folder, and has packages of its own
    Path folder = Files.createDirectories(dir.resolve("node_modules/app"));
    Path library = Files.createDirectories(folder.resolve("node_modules/lib"));
    Project project = HostExample.loaded().open(folder);
    // a.js sits directly in the project folder; the node_modules folder above it is outside the
    // project, so no library is found and the result is null.
    assertNull(ES6CreateImportUtil.findParentLibraryDirectory(project, file(Files.writeString(folder.resolve("a.js"), "")),
                                                              NodeModuleUtil.NODE_MODULES_ARRAY));
    Pair<VirtualFile, VirtualFile> found = ES6CreateImportUtil.findParentLibraryDirectory(
      project, file(Files.writeString(library.resolve("index.js"), "")), NodeModuleUtil.NODE_MODULES_ARRAY);
    // For a file inside lib, the pair is the package folder first and then the node_modules folder
    // that holds it.
    assertEquals(Pair.create(file(library), file(library.getParent())), found);
  }
}
