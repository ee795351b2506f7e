/*
 * Checks the surround descriptors registered for JavaScript: which selections yield elements to
 * surround, the text each first surrounder produces and the caret range it returns, plus how the
 * ".else" postfix template negates an expression. Each test parses a file, finds a descriptor by
 * its exact class among those registered for the file's language, selects by locating a substring
 * in the source text, then surrounds through an editor over a fresh document built from the same
 * text.
 */
package com.intellij.lang.javascript.surroundWith;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.template.postfix.JSElseStatementPostfixTemplate;
import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSSurroundTest {
  /**
   * Loaded in the constructor, so every test method of an instance uses the same host.
   */
  private final HostExample host;

  JSSurroundTest() throws Exception {
    host = HostExample.loaded();
  }

  @Test
  void statementsInABlockAreSurroundedWithIf() throws Exception {
    String text = """
      function f() {
        a();
        b();
        c();
      }
      """;
    PsiFile file = host.parse("a.js", text);
    SurroundDescriptor descriptor = descriptor(file, JSStatementsSurroundDescriptor.class);
    // The selection starts at the indentation of "a();" and ends after the newline following
    // "b();", so it spans exactly two whole statements.
    PsiElement[] statements = select(descriptor, file, text, "  a();\n  b();\n");
    assertEquals(2, statements.length);

    // The result is checked on the parsed file's text, not on the editor's document.
    TextRange caret = surround(descriptor.getSurrounders()[0], text, statements);
    assertEquals("""
      function f() {
        if() { a();
        b();}
        c();
      }
      """, file.getText());
    // The returned range is empty and sits right after "if(", where the condition is to be typed.
    assertEquals(TextRange.from(file.getText().indexOf("if(") + 3, 0), caret);
  }

  @Test
  void anExpressionIsSurroundedWithParentheses() throws Exception {
    String text = "x = a + b * c;";
    PsiFile file = host.parse("a.js", text);
    SurroundDescriptor descriptor = descriptor(file, JSExpressionSurroundDescriptor.class);
    // The leading space is part of the selection, yet a single expression, b * c, is returned.
    PsiElement[] expression = select(descriptor, file, text, " b * c");
    assertEquals(1, expression.length);

    surround(descriptor.getSurrounders()[0], text, expression);
    assertEquals("x = a + (b * c);", file.getText());
  }

  @Test
  void propertiesAreSurroundedWithAnObjectLiteral() throws Exception {
    String text = "var o = {a: 1, b: 2, c: 3};";
    PsiFile file = host.parse("a.js", text);
    SurroundDescriptor descriptor = descriptor(file, JSExpressionSurroundDescriptor.Properties.class);
    PsiElement[] properties = select(descriptor, file, text, "a: 1, b: 2");
    assertEquals(2, properties.length);

    Surrounder surrounder = descriptor.getSurrounders()[0];
    assertTrue(surrounder.isApplicable(properties));
    surround(surrounder, text, properties);
    // The selected properties become the value of a property named after the first one, inside a
    // new object literal, while c stays in the outer literal.
    assertEquals("var o = {a: { \na: 1, b: 2\n}, c: 3};", file.getText());
  }

  @Test
  void rangesThatCoverNoWholeElementsGiveNothing() {
    String text = """
      x = a + b * c;
      if (x) {
        y();
      }
      z();
      """;
    PsiFile file = host.parse("a.js", text);
    SurroundDescriptor statements = descriptor(file, JSStatementsSurroundDescriptor.class);
    // "x = a + b" stops inside the expression statement, "y();\n}\nz();" starts inside a block and
    // ends outside it, and "\n  " covers only whitespace, so none covers whole statements.
    assertEquals(0, select(statements, file, text, "x = a + b").length);
    assertEquals(0, select(statements, file, text, "y();\n}\nz();").length);
    assertEquals(0, select(statements, file, text, "\n  ").length);
    // "a + b" is not a whole expression, because b is the left operand of b * c, which binds
    // tighter.
    assertEquals(0, select(descriptor(file, JSExpressionSurroundDescriptor.class), file, text, "a + b").length);
  }

  @Test
  void theElseTemplateNegatesAComparisonAsAWholeAndANameAsItIs() {
    // A binary expression is wrapped in parentheses before it is negated, while a plain name is
    // negated directly.
    assertEquals("if (!(a == b)) {\n\n}", expandElse("a == b;"));
    assertEquals("if (!(a && b)) {\n\n}", expandElse("a && b;"));
    assertEquals("if (!a) {\n\n}", expandElse("a;"));
  }

  /** The text of the document after ".else" is typed behind the expression statement's expression. */
  private String expandElse(String text) {
    PsiFile file = host.parse("a.js", text);
    // The caret goes on the trailing semicolon, and the element just before it, the last token of
    // the expression, is where the template expands from; for "a == b;" the offset is 6 and that
    // element is b.
    int offset = text.length() - 1;
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createEditor(factory.createDocument(text), host.getProject());
    editor.getCaretModel().moveToOffset(offset);
    // The template edits the editor's document, so the result is read from that document, not from
    // the parsed file.
    new JSElseStatementPostfixTemplate().expand(file.findElementAt(offset - 1), editor);
    return editor.getDocument().getText();
  }

  /**
   * Uses the first occurrence of the selection in the text; a selection that is not found gives a
   * start of -1.
   */
  private static PsiElement[] select(SurroundDescriptor descriptor, PsiFile file, String text, String selection) {
    int start = text.indexOf(selection);
    return descriptor.getElementsToSurround(file, start, start + selection.length());
  }

  /**
   * Each call builds a new editor over a fresh document with the original text, while the elements
   * come from the parsed file.
   */
  private TextRange surround(Surrounder surrounder, String text, PsiElement[] elements) throws Exception {
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createEditor(factory.createDocument(text), host.getProject());
    return surrounder.surroundElements(host.getProject(), editor, elements);
  }

  /** The descriptor as the host finds it: among those registered for the file's language. */
  private static SurroundDescriptor descriptor(PsiFile file, Class<? extends SurroundDescriptor> descriptorClass) {
    // Classes are compared exactly, so a descriptor whose class is a subclass of the requested one
    // is not matched.
    return new LanguageExtension<SurroundDescriptor>("com.intellij.lang.surroundDescriptor").allForLanguage(file.getLanguage())
      .stream().filter(descriptor -> descriptor.getClass() == descriptorClass).findFirst().orElseThrow();
  }
}
