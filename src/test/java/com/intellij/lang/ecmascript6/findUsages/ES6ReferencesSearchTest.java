/*
 * Checks find-usages and rename for default and listed exports across files in a temporary
 * project: each test writes its files into dir, opens the project, takes the declaration from the
 * PSI tree and searches the project scope. Search results become "file: text" strings sorted by
 * name, so the order the search yields them in does not matter. The rename test compares file
 * texts instead.
 */
package com.intellij.lang.ecmascript6.findUsages;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.JSDefaultRenameProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ES6ReferencesSearchTest {
  @TempDir
  Path dir;

  @Test
  void theUsagesOfADefaultExportAreFoundThroughTheNameItIsImportedBy() throws Exception {
    // b.jsx holds hi exactly twice, the import binding and the call, and both are expected; the
    // declaration's own name in a.jsx is not among the results.
    assertEquals(List.of("b.jsx: hi", "b.jsx: hi"), usagesOfGreet("export default function greet() {}"));
  }

  @Test
  void aFunctionExportedAsDefaultLaterIsFoundByTheWordSearchOfItsName() throws Exception {
    // Here a.jsx holds greet twice, in the declaration and in the export statement, and one a.jsx
    // match is expected beside the two in b.jsx.
    assertEquals(List.of("a.jsx: greet", "b.jsx: hi", "b.jsx: hi"), usagesOfGreet("""
      function greet() {}
      export default greet;
      """));
  }

  @Test
  void aClassExportedThroughAListIsFoundInTheModulesThatImportIt() throws Exception {
    Project project = HostExample.loaded().open(dir);
    Files.writeString(dir.resolve("visit.ts"), "import {Lion} from './zoo';\nnew Lion();\n");
    JSClass lion = PsiTreeUtil.findChildOfType(file(project, "zoo.ts", "class Lion {}\nexport {Lion};\n"), JSClass.class);
    // Each file holds Lion twice and all four occurrences are expected, so here the zoo.ts matches
    // count beside the import and the new expression in visit.ts.
    assertEquals(List.of("visit.ts: Lion", "visit.ts: Lion", "zoo.ts: Lion", "zoo.ts: Lion"),
                 ReferencesSearch.search(lion, GlobalSearchScope.projectScope(project)).findAll().stream()
                   .map(reference -> reference.getElement().getContainingFile().getName() + ": " + reference.getElement().getText())
                   .sorted().toList());
  }

  @Test
  void renamingADefaultExportLeavesTheNamesItIsImportedByAlone() throws Exception {
    Project project = HostExample.loaded().open(dir);
    Files.writeString(dir.resolve("b.jsx"), "import hi from './a';\nhi();\n");
    Files.writeString(dir.resolve("c.jsx"), "import {default as yo} from './a';\nyo();\n");
    PsiFile a = file(project, "a.jsx", "export default function greet() {}");
    JSFunction greet = PsiTreeUtil.findChildOfType(a, JSFunction.class);
    // Every reference the rename processor finds in the project scope is renamed first, then the
    // declaration itself.
    for (PsiReference reference : new JSDefaultRenameProcessor().findReferences(greet, GlobalSearchScope.projectScope(project), false)) {
      reference.handleElementRename("sayHi");
    }
    greet.setName("sayHi");
    assertEquals("export default function sayHi() {}", a.getText());
    // b.jsx and c.jsx bind the default export under their own names, hi and yo, and the test
    // expects both files unchanged by the rename.
    assertEquals("import hi from './a';\nhi();\n", file(project, "b.jsx").getText());
    assertEquals("import {default as yo} from './a';\nyo();\n", file(project, "c.jsx").getText());
  }

  /** The usages of a.jsx's function greet in the project, which b.jsx imports as hi and calls (JSX: a dialect with exports). */
  private List<String> usagesOfGreet(String exporting) throws Exception {
    Project project = HostExample.loaded().open(dir);
    Files.writeString(dir.resolve("b.jsx"), "import hi from './a';\nhi();\n");
    // a.jsx declares a single function in each of the texts passed in, so the first JSFunction is
    // greet.
    JSFunction greet = PsiTreeUtil.findChildOfType(file(project, "a.jsx", exporting), JSFunction.class);
    return ReferencesSearch.search(greet, GlobalSearchScope.projectScope(project)).findAll().stream()
      .map(PsiReference::getElement)
      .map(element -> element.getContainingFile().getName() + ": " + element.getText())
      .sorted().toList();
  }

  /**
   * The text is written to disk before the lookup, so the PSI the tests get reflects the content
   * just written.
   */
  private PsiFile file(Project project, String name, String text) throws Exception {
    Files.writeString(dir.resolve(name), text);
    return file(project, name);
  }

  private PsiFile file(Project project, String name) {
    // Goes from the path through the local file system to a VirtualFile, then through PsiManager
    // to its PSI file.
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve(name).toFile()));
  }
}
