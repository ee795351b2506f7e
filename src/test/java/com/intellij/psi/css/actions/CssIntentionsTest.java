/*
 * Checks the intention that writes a background image's size into its block. It finds the
 * intention among the registered intention extensions by its class, puts the caret on the url, and
 * then checks that the intention offers itself and rewrites the parsed file.
 */
package com.intellij.psi.css.actions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.actions.images.CssUpdateBackgroundImageSizeIntention;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CssIntentionsTest {
  @Test
  void theSizeOfTheBackgroundImageIsWrittenIntoTheBlock() throws Exception {
    HostExample host = HostExample.loaded();
    // The inline SVG declares width 20 and height 10. These are the numbers the expected text
    // later gets as "width: 20px;height: 10px".
    String text = """
      a {
        background: url("data:image/svg+xml,%3Csvg width='20' height='10'%3E%3C/svg%3E") no-repeat
      }
      """;
    PsiFile file = host.parse("a.css", text);
    EditorFactory factory = EditorFactory.getInstance();
    // The editor wraps a fresh document built from the same text. The intention is handed the
    // parsed file separately, and the editor here only carries the caret.
    Editor editor = factory.createEditor(factory.createDocument(text), host.getProject());
    // The caret goes on the first character of "url", inside the background value.
    editor.getCaretModel().moveToOffset(text.indexOf("url"));
    IntentionAction intention = ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction")
      .findExtensionOrFail(CssUpdateBackgroundImageSizeIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    // The size goes in right after "no-repeat", joined by a semicolon. No semicolon or space
    // follows the last value, so the closing brace line stays as it was.
    assertEquals(text.replace("no-repeat", "no-repeat;width: 20px;height: 10px"), file.getText());
  }
}
