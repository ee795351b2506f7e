/*
 * Checks two registered intentions at a caret marked by <caret> in the source text: the one that
 * adds an export modifier, and where introducing a variable is offered. available and invoked
 * strip the marker before parsing and put an editor's caret at the marker's offset. Both ask the
 * intention as plugin.xml registers it; invoked also runs it and returns the file's text.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSDeclarationIntentionsTest {
  @Test
  void exportingAClassOrInterfaceWritesTheModifierBeforeIt() throws Exception {
    // "class Sha" is 9 characters, so the caret lands at offset 9, inside the class name; the
    // modifier goes in before class.
    assertEquals("export class Shape {}\n", invoked(ES6AddExportModifierIntention.class, "a.es6", "class Sha<caret>pe {}\n"));
    assertEquals("export interface Shape {}\n", invoked(ES6AddExportModifierIntention.class, "a.ts", "interface Sha<caret>pe {}\n"));
  }

  @Test
  void introducingAVariableIsOfferedOnAStatementThatDoesNothingOnly() throws Exception {
    // obj.prop; has no effect on its own, so the intention is offered in JavaScript and in
    // TypeScript alike.
    assertTrue(available(JSIntroduceVariableIntention.class, "a.js", "var obj = {prop: 1};\nobj.prop<caret>;\n"));
    assertTrue(available(JSIntroduceVariableIntention.class, "a.ts", "let obj = {prop: 1};\nobj.prop<caret>;\n"));
    // an assignment or a call stands as a statement of its own
    assertFalse(available(JSIntroduceVariableIntention.class, "a.js", "var obj = {prop: 1};\nobj.prop = 2<caret>;\n"));
    // The caret here sits just before the semicolon, as it does in the cases above.
    assertFalse(available(JSIntroduceVariableIntention.class, "a.js", "function f(o) {}\nf(1)<caret>;\n"));
  }

  private static boolean available(Class<? extends IntentionAction> intentionClass, String name, String textWithCaret) throws Exception {
    HostExample host = HostExample.loaded();
    // Removing the marker shifts only text that comes after it, so the marker's index in
    // textWithCaret is the caret offset in the parsed text.
    PsiFile file = host.parse(name, textWithCaret.replace("<caret>", ""));
    return registered(intentionClass).isAvailable(host.getProject(), editorAt(file, textWithCaret), file);
  }

  /** The text of the file after the intention, available at the caret, has run. */
  private static String invoked(Class<? extends IntentionAction> intentionClass, String name, String textWithCaret) throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse(name, textWithCaret.replace("<caret>", ""));
    Editor editor = editorAt(file, textWithCaret);
    IntentionAction intention = registered(intentionClass);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    // The result is read from the PSI file, not from the editor's document.
    return file.getText();
  }

  private static Editor editorAt(PsiFile file, String textWithCaret) {
    // The editor holds a new document that copies the file's text, not the file's own document.
    Editor editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(file.getText()), file.getProject());
    editor.getCaretModel().moveToOffset(textWithCaret.indexOf("<caret>"));
    return editor;
  }

  /** The intention as plugin.xml registers it. */
  private static IntentionAction registered(Class<? extends IntentionAction> intentionClass) {
    // findExtensionOrFail throws when no intention of that class is registered.
    return ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction").findExtensionOrFail(intentionClass);
  }
}
