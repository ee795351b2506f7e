// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

/**
 * Adds ="" after an inserted attribute name (unless a value follows already) and puts the caret between the quotes.
 */
public class XmlAttributeInsertHandler implements InsertHandler<LookupElement> {
  public static final XmlAttributeInsertHandler INSTANCE = new XmlAttributeInsertHandler();

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    Editor editor = context.getEditor();
    Document document = editor.getDocument();
    int tailOffset = context.getTailOffset();
    CharSequence text = document.getCharsSequence();
    if (tailOffset < text.length() && text.charAt(tailOffset) == '=') {
      return;
    }
    document.insertString(tailOffset, "=\"\"");
    editor.getCaretModel().moveToOffset(tailOffset + 2);
  }
}
