/*
 * Runs two intentions that turn a constructor parameter into a class member and compares the
 * rewritten file text. Each test parses a snippet, puts a caret on the parameter through
 * JSIntentionsTest.editorAt, fetches the registered instance through JSIntentionsTest.registered,
 * checks isAvailable and then invokes it.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSExplicifyFieldsIntentionTest {
  @Test
  void declaringAFieldOfAJavaScriptClassWritesNoAccessKeyword() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      class Point {
        constructor(x) { this.x = x; }
      }
      """;
    PsiFile file = host.parse("a.es6", text);
    Editor editor = JSIntentionsTest.editorAt(text, text.indexOf("x)"), host.getProject());
    IntentionAction intention = JSIntentionsTest.registered(JSExplicifyFieldsIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    // The text block strips the common indent, so the expected field line starts at column zero;
    // the assertion fixes that the inserted field gets no indentation and no modifier.
    assertEquals("""
      class Point {
      x;
        constructor(x) { this.x = x; }
      }
      """, file.getText());
  }

  @Test
  void aTypeScriptParameterPropertyKeepsTheAccessKeyword() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      class Point {
        constructor(x: number) {}
      }
      """;
    PsiFile file = host.parse("a.ts", text);
    Editor editor = JSIntentionsTest.editorAt(text, text.indexOf("x:"), host.getProject());
    IntentionAction intention = JSIntentionsTest.registered(JSIntroduceParameterPropertiesIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    // Only the parameter changes here: no field declaration is added to the class body, and the
    // constructor body stays empty.
    assertEquals("""
      class Point {
        constructor(private x: number) {}
      }
      """, file.getText());
  }
}
