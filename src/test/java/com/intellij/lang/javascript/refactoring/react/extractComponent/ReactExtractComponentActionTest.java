/*
 * Checks that the React extract-component action is registered in the introduce group, reports JSX
 * as its language, hands out the extract-component handler, and is available only when the editor
 * selection covers JSX. The test finds the action through the registered group, then builds
 * editors over the same text with different selections and asks the action about each.
 */
package com.intellij.lang.javascript.refactoring.react.extractComponent;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiFile;
import example.HostExample;
import example.RegisteredActions;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReactExtractComponentActionTest {
  /**
   * A data context that answers null for every key, so the handler and availability checks get no
   * extra context.
   */
  private static final DataContext NO_DATA = dataId -> null;

  @Test
  void theIntroduceGroupHandsTheSelectedJsxToTheExtractComponentHandler() throws Exception {
    String text = "function App() {\n  return <div><span>Hi</span></div>;\n}\n";
    PsiFile file = HostExample.loaded().parse("a.jsx", text);
    ReactExtractComponentAction action = (ReactExtractComponentAction)RegisteredActions.inGroup("IntroduceActionsGroup").stream()
      .filter(ReactExtractComponentAction.class::isInstance).findFirst().orElseThrow();
    assertTrue(action.isAvailableForLanguage(file.getLanguage()));
    assertInstanceOf(ReactExtractComponentHandler.class, action.getHandler(NO_DATA));

    // The first selection runs from the start of "<span>" to the start of "</div>", covering
    // exactly the span element; the second covers offsets 0 to 8, the word "function", which is
    // not JSX.
    int start = text.indexOf("<span>");
    assertTrue(action.isAvailableOnElementInEditorAndFile(file, editor(text, start, text.indexOf("</div>")), file, NO_DATA));
    assertFalse(action.isAvailableOnElementInEditorAndFile(file, editor(text, 0, 8), file, NO_DATA));
    // A file parsed as "a.ts" has a language for which the action does not apply.
    assertFalse(action.isAvailableForLanguage(HostExample.loaded().parse("a.ts", "").getLanguage()));
  }

  /**
   * Each call creates a new editor over a fresh document built from the text, in the loaded
   * project, with the given selection.
   */
  private static Editor editor(String text, int selectionStart, int selectionEnd) throws Exception {
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createEditor(factory.createDocument(text), HostExample.loaded().getProject());
    editor.getSelectionModel().setSelection(selectionStart, selectionEnd);
    return editor;
  }
}
