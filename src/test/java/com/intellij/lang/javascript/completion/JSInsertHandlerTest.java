/*
 * Checks that completing a function without parameters inserts both parentheses and leaves the
 * caret after them, whether the lookup was closed with a line feed or a carriage return. The
 * helper parses "greet;", opens an editor on a copy of its text, runs the insert handler on an
 * insertion context spanning the name, and marks where the caret ends up.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSInsertHandlerTest {
  @Test
  void bothParensAreInsertedAndTheCaretGoesPastThemWhateverKeyChoseTheFunction() throws Exception {
    assertEquals("greet()<caret>;", completeCall('\n'));
    assertEquals("greet()<caret>;", completeCall('\r'));
  }

  /** The text after "greet" was chosen with the given char before ";" and the parens were added as for a function without parameters. */
  private static String completeCall(char completionChar) throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "greet;");
    Editor editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(file.getText()), host.getProject());
    // Offset 5 is the end of "greet", just before ";", where the caret stands after completion.
    editor.getCaretModel().moveToOffset(5);
    JSInsertHandler.insertBracesIfNeeded(new InsertionContext(file, editor, completionChar, 0, 5), 2);
    String text = editor.getDocument().getText();
    int caret = editor.getCaretModel().getOffset();
    return text.substring(0, caret) + "<caret>" + text.substring(caret);
  }
}
