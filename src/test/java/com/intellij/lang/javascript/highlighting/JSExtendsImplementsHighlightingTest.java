/*
 * Checks what the extends/implements usage highlighter marks when the caret is on implements in a
 * TypeScript class. usagesFrom finds that factory among the registered highlight-usages factories
 * and creates a handler for the element at the caret. It has the handler compute usages for its
 * own targets, then reads the read-usage ranges from the handler's private field by reflection.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSExtendsImplementsHighlightingTest {
  /** The ranges the registered handler marks as read usages for the caret on the first occurrence of keyword. */
  @SuppressWarnings("unchecked")
  private static List<TextRange> usagesFrom(HostExample host, String text, String keyword) throws Exception {
    PsiFile file = host.parse("a.ts", text);
    EditorFactory editors = EditorFactory.getInstance();
    Editor editor = editors.createEditor(editors.createDocument(text), host.getProject());
    // The caret and the element looked up below share one offset: the first occurrence of keyword
    // in the text.
    editor.getCaretModel().moveToOffset(text.indexOf(keyword));
    PsiElement target = file.findElementAt(text.indexOf(keyword));
    // orElseThrow fails the test when no such factory is registered.
    HighlightUsagesHandlerFactoryBase factory = (HighlightUsagesHandlerFactoryBase)ExtensionPointName.create("com.intellij.highlightUsagesHandlerFactory")
      .getExtensionList().stream().filter(JSExtendsImplementsHighlightingFactory.class::isInstance).findFirst().orElseThrow();
    HighlightUsagesHandlerBase<PsiElement> handler = factory.createHighlightUsagesHandler(editor, file, target);
    // computeUsages fills the handler's usage lists for the targets it chose itself.
    handler.computeUsages(handler.getTargets());
    // the host reads the handler's read usages to highlight them
    Field readUsages = HighlightUsagesHandlerBase.class.getDeclaredField("myReadUsages");
    // The field is private, so access has to be opened before it can be read.
    readUsages.setAccessible(true);
    return (List<TextRange>)readUsages.get(handler);
  }

  @Test
  void theCaretOnImplementsHighlightsTheMethodsThatImplementTheInterface() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      interface Walker { walk(): void }
      class C implements Walker { walk() {} run() {} }
      """;

    // The search text includes " {}" so that it skips the interface's own walk(): void, which
    // comes first in the text, and lands on class C's method.
    int walk = text.indexOf("walk() {}");
    // Only C's walk is marked: a range over its four letters. The other method, run, and the
    // interface member are not included.
    assertEquals(List.of(new TextRange(walk, walk + "walk".length())), usagesFrom(host, text, "implements"));
  }
}
