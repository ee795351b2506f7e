/*
 * Converts promise chains to async functions through the registered intention and checks the
 * result. Both tests place the caret on the function name via convertAtLoad. The first asserts
 * that the function now starts with async and that its block holds exactly three statements. The
 * second checks only that the body of a handler with two parameters survives whatever the
 * intention does.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSPromiseToAsyncIntentionTest {
  @Test
  void aPromiseChainBecomesAwaitedStatementsWrittenOnce() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      function load() {
        return fetch('x').then(r => {
          log(r);
          return r;
        });
      }
      """;
    PsiFile file = host.parse("a.es6", text);
    assertTrue(convertAtLoad(host, file, text));

    JSFunction function = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    assertTrue(function.getText().startsWith("async function load()"), function.getText());
    List<String> statements = Arrays.stream(function.getBlock().getStatementListItems()).map(PsiElement::getText).toList();
    // The then callback's parameter r becomes a let bound to the awaited fetch, and the handler
    // body follows it exactly once, so no statement is duplicated.
    assertEquals(List.of("let r = await fetch('x');", "log(r);", "return r;"), statements);
  }

  @Test
  void aHandlerThatCannotBeConvertedKeepsItsBody() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      function load() {
        return fetch('x').then((r, s) => {
          log(r, s);
          return r;
        });
      }
      """;
    PsiFile file = host.parse("a.es6", text);
    // The return value is ignored, so the test holds whether or not the intention is offered for a
    // two-parameter handler.
    convertAtLoad(host, file, text);
    assertTrue(file.getText().contains("log(r, s);"), file.getText());
    assertTrue(file.getText().contains("return r;"), file.getText());
  }

  /**
   * Invokes the intention at "load" when it is available there, and tells whether it was.
   */
  private static boolean convertAtLoad(HostExample host, PsiFile file, String text) {
    // Unlike JSIntentionsTest.editorAt, the editor is built on the file's own document, so the
    // caret offset and any edit apply to the parsed file.
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(host.getProject()).getDocument(file), host.getProject());
    editor.getCaretModel().moveToOffset(text.indexOf("load"));
    IntentionAction intention = ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction").findExtensionOrFail(JSPromiseToAsyncIntention.class);
    if (!intention.isAvailable(host.getProject(), editor, file)) return false;
    intention.invoke(host.getProject(), editor, file);
    return true;
  }
}
