/*
 * Writes three JavaScript files to a fresh temporary directory and opens it as a project through
 * the host. It finds a JSDoc @private property in one file and a reference to it in each of the
 * other two. It then checks the visibility that JSVisibilityUtil escalates it to for each use.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSVisibilityUtilTest {
  @Test
  void aJSDocPrivateMemberUsedFromAnotherFileIsEscalatedToProtectedOnlyInItsOwnNamespace() throws Exception {
    Path dir = Files.createTempDirectory("visibility");
    // The @private JSDoc tag is on the _secret property of the Foo object literal.
    Files.writeString(dir.resolve("a.js"), "var Foo = {\n  /** @private */\n  _secret: 1\n};\n");
    // This use is inside a function assigned to a member of Foo, so it belongs to Foo's own
    // namespace.
    Files.writeString(dir.resolve("b.js"), "Foo.show = function() { return this._secret; };\n");
    // This use is inside Bar.show, which belongs to a different namespace.
    Files.writeString(dir.resolve("c.js"), "var Bar = {};\nBar.show = function() { return Foo._secret; };\n");
    Project project = HostExample.loaded().open(dir);
    JSProperty secret = PsiTreeUtil.findChildOfType(file(project, dir, "a.js"), JSProperty.class);
    JSReferenceExpression use = PsiTreeUtil.findChildrenOfType(file(project, dir, "b.js"), JSReferenceExpression.class).stream()
      .filter(reference -> reference.getText().equals("this._secret")).findFirst().orElseThrow();
    JSReferenceExpression other = PsiTreeUtil.findChildrenOfType(file(project, dir, "c.js"), JSReferenceExpression.class).stream()
      .filter(reference -> reference.getText().equals("Foo._secret")).findFirst().orElseThrow();
    // The use from Foo's namespace in another file escalates private to protected.
    assertEquals(JSAttributeList.AccessType.PROTECTED, JSVisibilityUtil.getEscalatedJSDocVisibility(secret, use));
    // The use from Bar's namespace escalates it to public.
    assertEquals(JSAttributeList.AccessType.PUBLIC, JSVisibilityUtil.getEscalatedJSDocVisibility(secret, other));
  }

  private static PsiFile file(Project project, Path dir, String name) {
    // Maps the path to a virtual file on the local file system, then to the project's PSI file.
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve(name).toFile()));
  }
}
