/*
 * Checks the intention that turns a forEach call with a function argument into a for-of loop.
 * convertAtForEach parses the text as an .es6 file and opens an editor on the file's own document,
 * with the caret on forEach. It then checks that the registered intention is available there,
 * invokes it, and returns the edited file.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ES6ConvertForEachToForOfIntentionTest {
  @Test
  void aForEachCallWithAFunctionBecomesAForOfLoopOverItsBody() throws Exception {
    String text = """
      list.forEach(function (v) {
        log(v);
      });
      """;
    // The callback parameter v becomes the const loop variable, and the receiver list becomes the
    // iterable.
    PsiFile file = convertAtForEach(text);
    assertEquals("""
      for (const v of list) {
        log(v);
      }
      """, file.getText());
  }

  @Test
  void aReturnInTheCallbackEndsOnlyTheCurrentElement() throws Exception {
    String text = """
      list.forEach(function (v) {
        if (v) return log(v);
        log(2);
      });
      """;
    PsiFile file = convertAtForEach(text);
    // The early return becomes a block that calls log and then continue, so the loop moves on to
    // the next element. Whitespace runs are collapsed to single spaces before comparing, so only
    // the tokens are checked.
    assertEquals("for (const v of list) { if (v) { log(v); continue; } log(2); }", file.getText().replaceAll("\\s+", " ").strip());
  }

  private static PsiFile convertAtForEach(String text) throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.es6", text);
    // The editor works on the PSI file's own document, which is why the returned file shows the
    // intention's edits.
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(host.getProject()).getDocument(file), host.getProject());
    editor.getCaretModel().moveToOffset(text.indexOf("forEach"));
    IntentionAction intention = ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction").findExtensionOrFail(ES6ConvertForEachToForOfIntention.class);
    // Checked first, so an unavailable intention fails here rather than inside invoke.
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    return file;
  }
}
