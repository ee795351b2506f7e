/*
 * Checks the parsers of the JavaScript dialects. Each sample file must get its language from its
 * extension and lex into tokens without gaps, including one token typical of the dialect. It must
 * also parse back to its exact text, with a typical element and no error elements in the tree.
 * Further tests pin down where an error element starts, when a semicolon may be omitted, that a
 * stray parenthesis stays inside a function body, and what a doc comment stub records. The
 * recursive AST dump serves as failure message, so a broken parse shows its tree.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub;
import com.intellij.lexer.Lexer;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTokenType;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaScriptDialectsParsingTest {
  @Test
  void eachDialectLexesAndParsesItsOwnSyntaxThroughItsParserDefinition() throws Exception {
    HostExample host = HostExample.loaded();
    // Each row holds the file name, the expected language ID, the text, a token type the lexer
    // must produce and an element type the tree must contain.
    Object[][] dialects = {
      {"a.js", "JavaScript 1.5", "function f(a, b) { return a + b; }\n",
        JSTokenTypes.FUNCTION_KEYWORD, JSStubElementTypes.FUNCTION_DECLARATION},
      {"a.es6", "ECMAScript 6", "class A extends B { m() { return 1; } }\nconst f = (x) => x * 2;\n",
        JSTokenTypes.EQGT, ES6ElementTypes.CLASS},
      {"a.ts", "TypeScript", "interface Shape { area(): number; }\nlet n: number = 1;\n",
        JSTokenTypes.INTERFACE_KEYWORD, JSStubElementTypes.TYPESCRIPT_INTERFACE},
      {"a.tsx", "TypeScript JSX", "interface P { name: string; }\nconst e = <div className=\"a\">{p.name}</div>;\n",
        XmlTokenType.XML_START_TAG_START, JSElementTypes.JSX_XML_LITERAL_EXPRESSION},
      {"a.jsx", "JSX Harmony", "const e = <div className=\"a\">{x}</div>;\n",
        XmlTokenType.XML_END_TAG_START, JSElementTypes.JSX_XML_LITERAL_EXPRESSION},
      {"a.js.flow", "Flow JS", "function f(x: number): string { return ''; }\ntype T = { a: number };\n",
        JSTokenTypes.TYPE_KEYWORD, FlowJSElementTypes.FLOW_JS_FUNCTION},
      {"a.as", "ECMAScript 4", "function f(x:int):String { var s:String = \"\" + x; return s; }\n",
        JSTokenTypes.INT_KEYWORD, ActionScriptElementTypes.FUNCTION_DECLARATION},
    };
    for (Object[] dialect : dialects) {
      String name = (String)dialect[0];
      String text = (String)dialect[2];
      PsiFile file = host.parse(name, text);
      assertNotNull(file, name);
      Language language = file.getLanguage();
      assertEquals(dialect[1], language.getID(), name);

      // The parser definition is looked up by the parsed file's language, so the lexer under test
      // is the one behind that language.
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
      assertNotNull(definition, name);
      Lexer lexer = definition.createLexer(host.getProject());
      lexer.start(text);
      List<IElementType> tokens = new ArrayList<>();
      // end holds where the previous token stopped, starting at 0; each token must begin exactly
      // there, so any skipped character fails. The loop ends when the token type becomes null.
      for (int end = 0; lexer.getTokenType() != null; lexer.advance()) {
        assertEquals(end, lexer.getTokenStart(), name + ": tokens cover the text without gaps");
        end = lexer.getTokenEnd();
        tokens.add(lexer.getTokenType());
      }
      assertTrue(tokens.contains(dialect[3]), name + ": " + tokens);

      // The tree text must equal the input, so the parser has to keep every character, whitespace
      // included.
      assertEquals(text, file.getText(), name);
      assertTrue(contains(file.getNode(), (IElementType)dialect[4]), name + ": no " + dialect[4] + " in\n" + dump(file.getNode(), ""));
      assertEquals(List.of(), errors(file), name + ":\n" + dump(file.getNode(), ""));
    }
  }

  @Test
  void aSyntaxErrorIsAnErrorElementWhereTheTextGoesWrong() throws Exception {
    String text = "var ok = 1;\nvar x = ;\n";
    PsiFile file = HostExample.loaded().parse("a.js", text);
    List<PsiErrorElement> errors = new ArrayList<>(PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class));
    assertEquals(1, errors.size(), dump(file.getNode(), ""));
    // "x =" starts at 16, so the error must begin at the semicolon at 20, where an expression was
    // due.
    assertEquals(text.indexOf(';', text.indexOf("x =")), errors.get(0).getTextRange().getStartOffset());
    assertEquals("Expression expected", errors.get(0).getErrorDescription());
  }

  @Test
  void aSemicolonMayBeLeftOutOnlyBeforeALineBreakOrAClosingBrace() throws Exception {
    HostExample host = HostExample.loaded();
    // A missing semicolon before a closing brace, a line break or the end of text is accepted in
    // both JS and TS.
    assertEquals(List.of(), errors(host.parse("a.js", "function f() { return 1 }\nvar a = 1\nvar b = 2")));
    assertEquals(List.of(), errors(host.parse("a.ts", "interface I { a: number }\ntype T = { b: string }")));
    // Two statements on one line need a separator, and exactly one error is reported.
    assertEquals(List.of("Newline or ';' expected"), errors(host.parse("a.js", "var a = 1 var b = 2")));
  }

  @Test
  void aStrayClosingParenthesisInAFunctionBodyDoesNotEndTheBody() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "function f() { g()); var x = 1; }\nvar y = 2;\n");
    JSFunction f = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    // The function text must end at its own closing brace, so the stray ")" stays inside the body
    // and var y stays outside the function.
    assertEquals("function f() { g()); var x = 1; }", f.getText(), dump(file.getNode(), ""));
  }

  @Test
  void theStubOfADocCommentKeepsWhetherItTagsAClass() throws Exception {
    HostExample host = HostExample.loaded();
    // A doc comment with @class sets the flag, while one with only @param leaves it unset.
    assertTrue(docCommentStub(host.parse("a.js", "/** @class */\nfunction Shape() {}\n")).isClassExplicitly());
    assertFalse(docCommentStub(host.parse("b.js", "/** @param {number} n */\nfunction twice(n) {}\n")).isClassExplicitly());
  }

  private static JSDocCommentStub docCommentStub(PsiFile file) {
    // The stub tree is built directly by the file element type's builder; a file whose element
    // type is not a stub file type fails the cast.
    StubElement<?> root = ((IStubFileElementType<?>)file.getNode().getElementType()).getBuilder().buildStubTree(file);
    JSDocCommentStub stub = find(root, JSDocCommentStub.class);
    assertNotNull(stub, file.getText());
    return stub;
  }

  /**
   * Depth-first and pre-order, this returns the first stub of the kind, or null when there is
   * none.
   */
  private static <T> T find(StubElement<?> stub, Class<T> kind) {
    if (kind.isInstance(stub)) return kind.cast(stub);
    for (StubElement<?> child : stub.getChildrenStubs()) {
      T found = find(child, kind);
      if (found != null) return found;
    }
    return null;
  }

  private static List<String> errors(PsiFile file) {
    List<String> result = new ArrayList<>();
    for (PsiErrorElement error : PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class)) {
      result.add(error.getErrorDescription());
    }
    return result;
  }

  /**
   * Depth-first over the AST, comparing element types by identity.
   */
  private static boolean contains(ASTNode node, IElementType type) {
    if (node.getElementType() == type) return true;
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (contains(child, type)) return true;
    }
    return false;
  }

  /**
   * Prints one element type per line, indented two more spaces for each level of depth.
   */
  private static String dump(ASTNode node, String indent) {
    StringBuilder result = new StringBuilder(indent).append(node.getElementType()).append('\n');
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      result.append(dump(child, indent + "  "));
    }
    return result.toString();
  }
}
