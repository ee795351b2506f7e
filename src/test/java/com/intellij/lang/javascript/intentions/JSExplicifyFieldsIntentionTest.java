package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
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
    Editor editor = editorAt(text, text.indexOf("x)"), host.getProject());
    IntentionAction intention = registered(JSExplicifyFieldsIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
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
    Editor editor = editorAt(text, text.indexOf("x:"), host.getProject());
    IntentionAction intention = registered(JSIntroduceParameterPropertiesIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    assertEquals("""
      class Point {
        constructor(private x: number) {}
      }
      """, file.getText());
  }

  private static Editor editorAt(String text, int caretOffset, Project project) {
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createEditor(factory.createDocument(text), project);
    editor.getCaretModel().moveToOffset(caretOffset);
    return editor;
  }

  private static IntentionAction registered(Class<? extends IntentionAction> intentionClass) {
    return ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction").findExtensionOrFail(intentionClass);
  }
}
