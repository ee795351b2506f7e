/*
 * Checks that choosing a sibling file from the lookup in an ES6 import path inserts it with a "./"
 * prefix. The helper writes two files into a temporary folder and opens it as a project. It finds
 * the module reference of the import's from clause, builds the lookup item for the sibling, and
 * runs the item's insert handler on an editor holding the import with the lookup string in place
 * of the path.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSModuleReferenceBaseTest {
  @TempDir
  Path dir;

  @Test
  void aSiblingFileCompletedInAnImportPathGetsTheRelativePrefixAlsoWhenNothingIsTypedYet() throws Exception {
    // Both paths end in the marker text that completion puts at the caret; in the second, nothing
    // is typed before it.
    assertEquals("import x from './greet';", completeSibling("greIntellijIdeaRulezzz"));
    assertEquals("import x from './greet';", completeSibling("IntellijIdeaRulezzz"));
  }

  /** The import after the sibling greet.jsx was chosen from the lookup offered where the path reads as given. */
  private String completeSibling(String path) throws Exception {
    Files.writeString(dir.resolve("greet.jsx"), "export default 1;");
    Files.writeString(dir.resolve("a.jsx"), "import x from '" + path + "';");
    Project project = HostExample.loaded().open(dir);
    PsiManager manager = PsiManager.getInstance(project);
    PsiFile file = manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("a.jsx").toFile()));
    PsiFile greet = manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("greet.jsx").toFile()));
    PsiReference[] references = PsiTreeUtil.findChildOfType(file, ES6FromClause.class).getReferences();
    // Takes the first reference of the from clause that is a JSModuleReferenceBase; orElseThrow
    // fails the test when there is none.
    JSModuleReferenceBase reference = (JSModuleReferenceBase)Arrays.stream(references).filter(JSModuleReferenceBase.class::isInstance).findFirst().orElseThrow();
    LookupElement item = (LookupElement)reference.createLookupItem(greet);
    String chosen = "import x from '" + item.getLookupString() + "';";
    Editor editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(chosen), project);
    // The path starts after the first quote, and the insertion context covers exactly the inserted
    // lookup string.
    int start = chosen.indexOf('\'') + 1;
    item.handleInsert(new InsertionContext(file, editor, '\n', start, start + item.getLookupString().length()));
    return editor.getDocument().getText();
  }
}
