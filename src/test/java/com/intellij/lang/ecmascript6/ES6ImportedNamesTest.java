/*
 * Resolves uses of names brought in by named, aliased, default and namespace imports, once for
 * TypeScript and once for JavaScript, then runs the host's inspections on the importing file.
 * Files go into a subfolder named after the extension, so the two rounds never see each other's
 * modules. resolve returns the target of the first reference expression whose whole text matches,
 * and assertGreetOf checks that this target is the greet function of the exporting module.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ES6ImportedNamesTest {
  @TempDir
  Path dir;

  private PsiFile file(String name, String text) throws Exception {
    Path path = dir.resolve(name);
    // Creates the ts or js subfolder before the first file is written into it.
    Files.createDirectories(path.getParent());
    Files.writeString(path, text);
    return PsiManager.getInstance(HostExample.loaded().getProject()).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }

  private static PsiElement resolve(PsiFile file, String text) {
    for (JSReferenceExpression reference : PsiTreeUtil.findChildrenOfType(file, JSReferenceExpression.class)) {
      // Compares the whole text, so "m.greet" matches only the qualified reference and never the
      // bare greet call.
      if (reference.getText().equals(text)) return reference.resolve();
    }
    throw new AssertionError("no " + text + " in " + file.getText());
  }

  private static void assertGreetOf(PsiFile module, PsiElement element) {
    JSFunction function = assertInstanceOf(JSFunction.class, element);
    assertEquals("greet", function.getName());
    assertEquals(module, function.getContainingFile());
  }

  @Test
  void usesOfNamedAliasedDefaultAndNamespaceImportsResolveAndOnlyTheUnusedImportIsReported() throws Exception {
    // TypeScript and JavaScript resolve a name with resolvers of their own
    for (String extension : List.of("ts", "js")) {
      PsiFile b = file(extension + "/b." + extension, """
        export function greet(name) { return name; }
        export function other() {}
        export default function main() {}
        """);
      PsiFile c = file(extension + "/c." + extension, """
        import main, {greet} from "./b";
        import {greet as hi} from "./b";
        import * as m from "./b";
        import {other} from "./b";
        greet("x"); hi("y"); main(); m.greet("z");
        """);

      assertGreetOf(b, resolve(c, "greet"));
      // An aliased use resolves to the alias in the import, not to the function behind it.
      assertEquals("hi", assertInstanceOf(ES6ImportSpecifierAlias.class, resolve(c, "hi")).getName());
      ES6ImportedBinding main = assertInstanceOf(ES6ImportedBinding.class, resolve(c, "main"));
      // A use of the default import stops at the binding in c, while the named import greet
      // reaches into b.
      assertEquals(c, main.getContainingFile());
      ES6ImportedBinding namespace = assertInstanceOf(ES6ImportedBinding.class, resolve(c, "m"));
      assertTrue(namespace.isNamespaceImport());
      assertGreetOf(b, resolve(c, "m.greet"));

      List<String> problems = new ArrayList<>(List.of("line 4: Unused import {other} from \"./b\"; [ES6UnusedImportsInspection]"));
      // a .js file at the default level (ES5) is not in strict mode
      if (extension.equals("js")) problems.add("line 1: File does not use strict mode: 'use strict' is missing [JSNonStrictModeUsedInspection]");
      assertEquals(problems, HostExample.loaded().inspect(c), extension);
    }
  }
}
