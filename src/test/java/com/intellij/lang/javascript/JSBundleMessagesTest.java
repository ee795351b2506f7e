/*
 * Checks that texts from the JavaScript message bundle come out with their placeholders filled.
 * Inspection problems must name the offending element, and the swap intention must name both call
 * arguments.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.intentions.JSSwapMethodCallArgumentsIntention;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSBundleMessagesTest {
  @Test
  void problemsReadAsSentencesWithTheirElementAndParameterFilledIn() throws Exception {
    HostExample host = HostExample.loaded();
    List<String> problems = host.inspect(host.parse("a.ts", """
      class Dog {}
      function dog() { this.a = 1; }
      let d = new dog();
      """));
    // Other inspections may report on the same file, so only inclusion is checked, with the whole
    // list as the failure message. Dog triggers the short-name message, and dog is lowercase but
    // called with new.
    assertTrue(problems.containsAll(List.of(
      "line 1: Class name 'Dog' is too short [JSClassNamingConventionInspection]",
      "line 3: Function 'dog' with a lowercase name is used as a constructor [JSPotentiallyInvalidConstructorUsageInspection]")),
               problems.toString());
  }

  @Test
  void theSwapIntentionNamesBothArguments() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      function f(a, b) {}
      f(first, second);
      """;
    PsiFile file = host.parse("a.js", text);
    EditorFactory factory = EditorFactory.getInstance();
    // The editor is built on a separate document with the same text, so offsets taken from text
    // also apply to the parsed file.
    Editor editor = factory.createEditor(factory.createDocument(text), host.getProject());
    // The caret sits on the comma after first, between the two arguments of the call.
    editor.getCaretModel().moveToOffset(text.indexOf(", second"));
    IntentionAction intention = ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction")
      .findExtensionOrFail(JSSwapMethodCallArgumentsIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    // Both argument texts appear in the intention's name, quoted in call order.
    assertEquals("Swap 'first' and 'second'", intention.getText());
  }
}
