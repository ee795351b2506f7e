/*
 * Resolves ES6 import specifiers and bindings across small modules written to a temporary folder.
 * Each test writes its files to disk with file, which looks them up through the local file system
 * and the host's PsiManager. It then finds an import by its imported name and checks what that
 * import resolves to. When nothing is found, it checks the severity the unresolved reference is
 * reported with. The host is loaded once for the class, while JUnit gives each test a new folder.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierImpl;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ES6ImportResolveTest {
  /**
   * Shared by every test and set once in load, before any of them runs.
   */
  private static HostExample host;

  @TempDir
  Path dir;

  @BeforeAll
  static void load() throws Exception {
    host = HostExample.loaded();
  }

  private PsiFile file(String name, String text) throws Exception {
    Path path = Files.writeString(dir.resolve(name), text);
    // The file must already be on disk, since the lookup goes through LocalFileSystem, and the
    // PsiFile belongs to the host's project.
    return PsiManager.getInstance(host.getProject()).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }

  private static ES6ImportSpecifierImpl specifier(PsiFile file, String name) {
    for (ES6ImportSpecifierImpl specifier : PsiTreeUtil.findChildrenOfType(file, ES6ImportSpecifierImpl.class)) {
      // Matches the name before any 'as', so greet in {greet as hello} is found by "greet".
      if (specifier.getReferenceName().equals(name)) return specifier;
    }
    throw new AssertionError("no import of " + name + " in " + file.getText());
  }

  private static PsiElement assertSingle(Collection<PsiElement> elements) {
    assertEquals(1, elements.size(), elements.toString());
    return elements.iterator().next();
  }

  @Test
  void aNamedImportResolvesToTheFunctionThatTheOtherFileExports() throws Exception {
    PsiFile a = file("a.js", """
      export function greet(name) { return "Hello, " + name; }
      """);
    PsiFile b = file("b.js", """
      import {greet} from "./a";
      greet("you");
      """);

    // "./a" has no extension, yet it resolves to a.js in the same folder.
    PsiElement target = specifier(b, "greet").resolve();

    JSFunction function = assertInstanceOf(JSFunction.class, target);
    assertEquals("greet", function.getName());
    assertEquals(a, function.getContainingFile());
  }

  @Test
  void theNameBeforeAsAndTheDefaultImportResolveInTheModule() throws Exception {
    file("a.js", """
      export default function main() {}
      export function greet() {}
      """);
    PsiFile b = file("b.js", """
      import main, {greet as hello} from "./a";
      """);

    JSFunction greet = assertInstanceOf(JSFunction.class, specifier(b, "greet").resolve());
    assertEquals("greet", greet.getName());
    // getName returns the local alias, while the reference name stays greet.
    assertEquals("hello", specifier(b, "greet").getName());

    ES6ImportedBinding binding = PsiTreeUtil.findChildOfType(b, ES6ImportedBinding.class);
    assertEquals("main", binding.getName());
    // The default binding resolves to the whole export default statement, not to the function
    // inside it.
    ES6ExportDefaultAssignment main = assertInstanceOf(ES6ExportDefaultAssignment.class, assertSingle(binding.findReferencedElements()));
    assertTrue(main.getText().startsWith("export default function main()"), main.getText());
  }

  @Test
  void aMissingNameOrModuleResolvesToNothingWithItsOwnSeverity() throws Exception {
    file("a.js", """
      export function greet() {}
      """);
    PsiFile b = file("b.js", """
      import {missing} from "./a";
      import {greet} from "./nowhere";
      """);

    ES6ImportSpecifierImpl missing = specifier(b, "missing");
    assertEquals(0, missing.multiResolve(false).length);
    // the module is there, the name is not: a weak warning
    assertEquals(HighlightSeverity.WEAK_WARNING, missing.getUnresolvedReferenceSeverity());

    ES6ImportSpecifierImpl elsewhere = specifier(b, "greet");
    // The from clause of "./nowhere" resolves to nothing, which is what sets this case apart from
    // the missing name above.
    assertTrue(elsewhere.getDeclaration().getFromClause().resolveReferencedElements().isEmpty());
    assertEquals(0, elsewhere.multiResolve(false).length);
    // no module at all: only information
    assertEquals(HighlightSeverity.INFORMATION, elsewhere.getUnresolvedReferenceSeverity());
  }
}
