/*
 * Checks that the import optimizer registered for a JavaScript file drops an imported name the
 * file never uses, with the project's language level at ES6. Both files are written to a temporary
 * directory, and main.js is found through the local file system. The project-wide stored language
 * level is saved, set to ES6, and restored in a finally block.
 */
package com.intellij.lang.javascript.imports;

import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.LanguageImportStatements;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class ES6ImportOptimizerTest {
  @Test
  void optimizingTheImportsOfAJsFileAtES6DropsTheUnusedName(@TempDir Path dir) throws Exception {
    // math.js exports both names, so mul is a real export that main.js imports but never calls.
    Files.writeString(dir.resolve("math.js"), "export function add() {}\nexport function mul() {}\n");
    Path path = dir.resolve("main.js");
    Files.writeString(path, "import {add, mul} from './math';\nadd(1, 2);\n");
    JSRootConfiguration configuration = JSRootConfiguration.getInstance(HostExample.loaded().getProject());
    JSLanguageLevel stored = configuration.getStoredLanguageLevel();
    configuration.storeLanguageLevelAndUpdateCaches(JSLanguageLevel.ES6);
    try {
      // The file is read from disk through the virtual file system and the project's PSI manager,
      // instead of being parsed from a string.
      PsiFile file = PsiManager.getInstance(HostExample.loaded().getProject()).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
      List<ImportOptimizer> optimizers = List.copyOf(LanguageImportStatements.INSTANCE.forFile(file));
      // Exactly one optimizer must apply to the file.
      assertEquals(1, optimizers.size());
      // processFile only prepares the change as a Runnable; the file changes when run is called.
      assertInstanceOf(ES6ImportOptimizer.class, optimizers.get(0)).processFile(file).run();
      // Only mul is dropped, because the call to add keeps add in use.
      assertEquals("import {add} from './math';\nadd(1, 2);\n", file.getText());
    }
    finally {
      configuration.storeLanguageLevelAndUpdateCaches(stored);
    }
  }
}
