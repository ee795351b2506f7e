/*
 * Runs the TypeScript Introduce Variable handler on a selected type and checks the text that
 * results. Each occurrence of the selected type becomes a use of a type alias named Created,
 * declared at the top of the file and followed by a blank line. Nested this types turn into a type
 * parameter TThis, and the use passes this to it. The helper finds the handler through the
 * refactoring support registered for the parsed file's language.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TypeScriptExtractTypeAliasTest {
  @Test
  void introduceVariableOnASelectedTypeExtractsATypeAliasForEachOccurrence() throws Exception {
    assertEquals("""
      type Created = string | number;

      let x: Created = 1;
      function f(a: Created) {}
      """, introduceVariable("""
      let x: string | number = 1;
      function f(a: string | number) {}
      """, "string | number"));
  }

  @Test
  void introduceVariableOnATypeWithNestedThisTypesTurnsEachIntoATypeParameter() throws Exception {
    assertEquals("""
      type Created<TThis> = TThis | TThis[];

      class A {
        m(): Created<this> { return this; }
      }
      """, introduceVariable("""
      class A {
        m(): this | this[] { return this; }
      }
      """, "this | this[]"));
  }

  /** The text of a.ts after Introduce Variable ran on the first occurrence of the selected text. */
  private static String introduceVariable(String text, String selected) throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", text);
    EditorFactory factory = EditorFactory.getInstance();
    // The editor works on the PSI file's own document, so the refactoring's edits show in its
    // text.
    Editor editor = factory.createEditor(PsiDocumentManager.getInstance(host.getProject()).getDocument(file), host.getProject());
    // Only the first occurrence is selected; in the first test "let x: " is 7 characters, so the
    // selection runs from 7 to 22.
    int start = text.indexOf(selected);
    editor.getSelectionModel().setSelection(start, start + selected.length());
    // The provider is looked up by the parsed file's language through the refactoringSupport
    // extension point.
    RefactoringSupportProvider provider =
      new LanguageExtension<RefactoringSupportProvider>("com.intellij.lang.refactoringSupport").forLanguage(file.getLanguage());
    // The handler is invoked with no data context.
    provider.getIntroduceVariableHandler().invoke(host.getProject(), editor, file, null);
    return editor.getDocument().getText();
  }
}
