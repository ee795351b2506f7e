/*
 * Checks the intention that replaces a function's parameters with one destructured object typed by
 * a newly written interface. It is applied in a TypeScript file and refused in a JSX file. The
 * editor is opened on the parsed file's own document, so the intention's edits are read back from
 * editor.getDocument().
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSConvertParametersToObjectAndIntroduceInterfaceIntentionTest {
  @Test
  void theParametersBecomeOneObjectOfANewInterface() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      function area(w: number, h: number) {
        return w * h;
      }
      area(1, 2);
      """;
    PsiFile file = host.parse("a.ts", text);
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(host.getProject()).getDocument(file), host.getProject());
    // The caret sits on w:, the first parameter.
    editor.getCaretModel().moveToOffset(text.indexOf("w:"));
    IntentionAction intention = ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction")
      .findExtensionOrFail(JSConvertParametersToObjectAndIntroduceInterfaceIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    // the call is rewritten where the usages search finds it
    String result = editor.getDocument().getText();
    // Only the start of the result is compared. It must read: an interface named after the
    // function, with one member per parameter, then a blank line, then the function taking {w, h}.
    // The full text is passed as the failure message.
    assertTrue(result.startsWith("""
      interface AreaParams{ w: number; h: number; }

      function area({w, h}: AreaParams) {
        return w * h;
      }
      """), result);
  }

  @Test
  void notOfferedInJsxWhichHasNoInterfaces() throws Exception {
    HostExample host = HostExample.loaded();
    // A .jsx file with untyped parameters and a JSX element in the function body.
    PsiFile file = host.parse("a.jsx", "function area(w, h) { return <b>{w * h}</b>; }");
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(host.getProject()).getDocument(file), host.getProject());
    editor.getCaretModel().moveToOffset(file.getText().indexOf("w,"));
    IntentionAction intention = ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction")
      .findExtensionOrFail(JSConvertParametersToObjectAndIntroduceInterfaceIntention.class);
    // Only isAvailable is checked here; invoke is never called.
    assertFalse(intention.isAvailable(host.getProject(), editor, file));
  }
}
