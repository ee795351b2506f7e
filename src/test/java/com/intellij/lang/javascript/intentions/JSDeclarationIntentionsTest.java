package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSDeclarationIntentionsTest {
  @Test
  void exportingAClassWritesTheModifierBeforeIt() throws Exception {
    assertEquals("export class Shape {}\n", invoked(ES6AddExportModifierIntention.class, "a.es6", "class Sha<caret>pe {}\n"));
    assertEquals("export interface Shape {}\n", invoked(ES6AddExportModifierIntention.class, "a.ts", "interface Sha<caret>pe {}\n"));
  }

  /** The text of the file after the intention registered in plugin.xml, available at the caret, has run. */
  private static String invoked(Class<? extends IntentionAction> intentionClass, String name, String textWithCaret) throws Exception {
    HostExample host = HostExample.loaded();
    String text = textWithCaret.replace("<caret>", "");
    PsiFile file = host.parse(name, text);
    Editor editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(text), host.getProject());
    editor.getCaretModel().moveToOffset(textWithCaret.indexOf("<caret>"));
    IntentionAction intention = ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction").findExtensionOrFail(intentionClass);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    return file.getText();
  }
}
