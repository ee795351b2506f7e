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
    HostExample host = HostExample.loaded();
    String text = """
      let x: string | number = 1;
      function f(a: string | number) {}
      """;
    PsiFile file = host.parse("a.ts", text);
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createEditor(PsiDocumentManager.getInstance(host.getProject()).getDocument(file), host.getProject());
    int start = text.indexOf("string");
    editor.getSelectionModel().setSelection(start, start + "string | number".length());
    RefactoringSupportProvider provider =
      new LanguageExtension<RefactoringSupportProvider>("com.intellij.lang.refactoringSupport").forLanguage(file.getLanguage());
    provider.getIntroduceVariableHandler().invoke(host.getProject(), editor, file, null);
    assertEquals("""
      type Created = string | number;

      let x: Created = 1;
      function f(a: Created) {}
      """, editor.getDocument().getText());
  }

  @Test
  void introduceVariableOnATypeWithNestedThisTypesTurnsEachIntoATypeParameter() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      class A {
        m(): this | this[] { return this; }
      }
      """;
    PsiFile file = host.parse("a.ts", text);
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createEditor(PsiDocumentManager.getInstance(host.getProject()).getDocument(file), host.getProject());
    int start = text.indexOf("this |");
    editor.getSelectionModel().setSelection(start, start + "this | this[]".length());
    RefactoringSupportProvider provider =
      new LanguageExtension<RefactoringSupportProvider>("com.intellij.lang.refactoringSupport").forLanguage(file.getLanguage());
    provider.getIntroduceVariableHandler().invoke(host.getProject(), editor, file, null);
    assertEquals("""
      type Created<TThis> = TThis | TThis[];

      class A {
        m(): Created<this> { return this; }
      }
      """, editor.getDocument().getText());
  }
}
