/*
 * Writes a TypeScript file into a JUnit temporary folder and opens that folder as a project
 * through HostExample. It then checks that the record type built from the type of a new expression
 * lists the class's field and method by name.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSTypeComparingContextServiceTest {
  @TempDir
  Path dir;

  @Test
  void theRecordTypeOfAClassInAProjectHoldsItsMembers() throws Exception {
    Path path = Files.writeString(dir.resolve("a.ts"), """
      class Point { x: number; move() {} }
      let p = new Point();
      """);
    // The file is looked up through the local file system and the opened project's PsiManager, so
    // it belongs to that project.
    PsiFile file = PsiManager.getInstance(HostExample.loaded().open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    JSNewExpression creation = PsiTreeUtil.findChildOfType(file, JSNewExpression.class);
    // Comparing as sets ignores property order, but any extra or missing name fails the test.
    assertEquals(Set.of("x", "move"), JSTypeComparingContextService.buildRecordType(JSResolveUtil.getExpressionJSType(creation)).getPropertyNames());
  }
}
