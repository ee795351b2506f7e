package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.EnterHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Enter in JavaScript, as the host's Enter action runs it; | is the caret. */
class JSEnterTest {
  @Test
  void enterInAStringOfAJsFileSplitsIt() throws Exception {
    assertEquals("var s = 'ab' +\n| 'cd';", enter("a.js", "var s = 'ab|cd';"));
  }

  @Test
  void enterAfterTheOpeningOfAJSDocCommentStartsItsFirstLineAndClosesIt() throws Exception {
    assertEquals("/**\n * |\n */\nfunction f() {}", enter("a.js", "/**|\nfunction f() {}"));
    assertEquals("class A {\n  /**\n   * |\n   */\n  m() {}\n}", enter("a.ts", "class A {\n  /**|\n  m() {}\n}"));
  }

  @Test
  void enterInAClosedJSDocCommentGoesOnWithItsLinePrefixOnly() throws Exception {
    assertEquals("/**\n * a\n * |\n */\nf();", enter("a.js", "/**\n * a|\n */\nf();"));
    assertEquals("/** a */\n|\nf();", enter("a.js", "/** a */|\nf();"));
    assertEquals("/* a\n| */", enter("a.js", "/* a| */"));
  }

  private static String enter(String name, String textWithCaret) throws Exception {
    HostExample host = HostExample.loaded();
    String text = textWithCaret.replace("|", "");
    PsiFile file = host.parse(name, text);
    Editor editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(text), host.getProject());
    editor.getCaretModel().moveToOffset(textWithCaret.indexOf('|'));
    DataContext dataContext = dataId -> CommonDataKeys.PSI_FILE.is(dataId) ? file : CommonDataKeys.EDITOR.is(dataId) ? editor : null;
    new EnterHandler(null).executeWriteAction(editor, null, dataContext);
    String result = editor.getDocument().getText();
    int caret = editor.getCaretModel().getOffset();
    return result.substring(0, caret) + "|" + result.substring(caret);
  }
}
