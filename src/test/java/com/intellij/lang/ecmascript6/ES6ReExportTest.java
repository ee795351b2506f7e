/*
 * Checks how ES6CheckImportInspection treats names that one module re-exports under an alias. Each
 * case writes a few .js files to disk and switches the project's JavaScript language level to ES6
 * for the duration of the inspection. It keeps only the problems whose text ends with that
 * inspection's tag.
 */
package com.intellij.lang.ecmascript6;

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

class ES6ReExportTest {
  @TempDir
  Path dir;

  /** What ES6CheckImport reports on the last of the files, written to disk and opened at ES6. */
  private List<String> importProblems(String... namesAndTexts) throws Exception {
    HostExample host = HostExample.loaded();
    // The arguments are name and text pairs, and path ends up as the last file written; with no
    // arguments it stays null and the lookup below throws.
    Path path = null;
    for (int i = 0; i < namesAndTexts.length; i += 2) {
      path = Files.writeString(dir.resolve(namesAndTexts[i]), namesAndTexts[i + 1]);
    }
    JSRootConfiguration configuration = JSRootConfiguration.getInstance(host.getProject());
    // The stored level is kept so the finally block can restore it, whether the inspection returns
    // or throws.
    JSLanguageLevel stored = configuration.getStoredLanguageLevel();
    configuration.storeLanguageLevelAndUpdateCaches(JSLanguageLevel.ES6);
    try {
      PsiFile file = PsiManager.getInstance(host.getProject()).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
      // The suffix filter keeps findings of other inspections out of the comparison.
      return host.inspect(file).stream().filter(p -> p.endsWith("[ES6CheckImportInspection]")).toList();
    }
    finally {
      configuration.storeLanguageLevelAndUpdateCaches(stored);
    }
  }

  @Test
  void aNameReExportedUnderAnAliasCanBeImported() throws Exception {
    // plus resolves through index.js to add in math.js, so no problem is reported.
    assertEquals(List.of(), importProblems(
      "math.js", "export function add(a, b) { return a + b; }\n",
      "index.js", "export {add as plus} from './math';\n",
      "main.js", "import {plus} from './index';\nplus(1, 2);\n"));
  }

  @Test
  void onlyTheAliasIsExportedWhetherTheNameIsLocalOrReExported() throws Exception {
    // index.js exports add only as plus, so importing add from it cannot be resolved.
    assertEquals(List.of("line 1: Cannot resolve symbol 'add' [ES6CheckImportInspection]"), importProblems(
      "math.js", "export function add(a, b) { return a + b; }\n",
      "index.js", "export {add as plus} from './math';\n",
      "main.js", "import {plus, add} from './index';\nplus(add(1, 2), 3);\n"));
    // When the aliased name is a local function rather than a re-export, importing the original
    // name is reported as not exported instead of unresolved.
    assertEquals(List.of("line 1: Element is not exported [ES6CheckImportInspection]"), importProblems(
      "local.js", "function times(a, b) { return a * b; }\nexport {times as product};\n",
      "product.js", "import {product, times} from './local';\nproduct(times(1, 2), 3);\n"));
  }
}
