/*
 * Checks which references the first string literal of a JavaScript file carries. Each test writes
 * a small script and its target into a temporary directory, opens the directory as a project
 * through HostExample, parses the script and asks the first JSLiteralExpression for its
 * references. The argument of require must resolve to the required file, and the URL passed to
 * location.replace must yield a file reference.
 */
package com.intellij.javascript;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaScriptReferenceContributorTest {
  @TempDir
  Path dir;

  @Test
  void theArgumentOfRequireRefersToTheRequiredFile() throws Exception {
    Files.writeString(dir.resolve("b.js"), "module.exports = 1;");
    Path path = Files.writeString(dir.resolve("a.js"), "var b = require('./b');");
    PsiFile file = PsiManager.getInstance(HostExample.loaded().open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    PsiReference[] references = PsiTreeUtil.findChildOfType(file, JSLiteralExpression.class).getReferences();
    // The literal './b' has no extension yet must resolve to b.js; any one of its references may
    // do so, and the whole reference array is printed when none does.
    assertTrue(Arrays.stream(references).map(PsiReference::resolve).anyMatch(target -> target instanceof PsiFile && ((PsiFile)target).getName().equals("b.js")),
               Arrays.toString(references));
  }

  @Test
  void theUrlThatLocationReplaceGoesToIsAFileReference() throws Exception {
    Files.writeString(dir.resolve("login.html"), "<html></html>");
    Path path = Files.writeString(dir.resolve("a.js"), "window.location.replace('login.html');");
    PsiFile file = PsiManager.getInstance(HostExample.loaded().open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    PsiReference[] references = PsiTreeUtil.findChildOfType(file, JSLiteralExpression.class).getReferences();
    assertTrue(Arrays.stream(references).anyMatch(FileReference.class::isInstance), Arrays.toString(references));
  }
}
