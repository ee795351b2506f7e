package com.intellij.psi.css.impl.util.completion.handler;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

/**
 * After a value is inserted, puts the caret where the user goes on typing: inside the parentheses
 * of a function ("rgb(|)"), inside the quotes of url("|").
 */
public class CssPropertyValueInsertHandler implements InsertHandler<LookupElement> {
  public static final CssPropertyValueInsertHandler INSTANCE = new CssPropertyValueInsertHandler();

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    String lookupString = item.getLookupString();
    Editor editor = context.getEditor();
    // This relies on the tail being just past the inserted lookup string.
    int tail = context.getTailOffset();
    // For url("") the caret goes back 2, between the quotes, and for rgb() it goes back 1, inside
    // the parentheses. Any other value leaves the caret at the tail.
    if (lookupString.endsWith("(\"\")")) {
      editor.getCaretModel().moveToOffset(tail - 2);
    }
    else if (lookupString.endsWith("()")) {
      editor.getCaretModel().moveToOffset(tail - 1);
    }
  }
}
