/*
 * Parses short scripts through the loaded host and checks the shape of the PSI tree that results.
 * It covers greater-than signs in comparisons and shifts, which must be read as operators in both
 * the .es6 and .jsx dialects. It also covers a comment inside a computed method name, which must
 * be skipped, and yield and await, which are parsed by the kind of function around them.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ES6ExpressionParsingTest {
  @Test
  void comparisonsAndShiftsOfGreaterThanSignsAreBinaryExpressionsInEveryES6Dialect() throws Exception {
    HostExample host = HostExample.loaded();
    for (String name : List.of("a.es6", "a.jsx")) {
      PsiFile file = host.parse(name, "if (c >= 2) x = a >> 1 + (b >>> 2);\n");
      assertEquals(List.of(), PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class), name);
      List<String> signs = new ArrayList<>();
      // findChildrenOfType walks the tree depth first, so the expected order shows the nesting.
      // The '=' of the assignment counts as a binary expression, and '>>' comes before '+' because
      // '+' binds tighter and becomes its right operand.
      for (JSBinaryExpression expression : PsiTreeUtil.findChildrenOfType(file, JSBinaryExpression.class)) {
        signs.add(expression.getOperationNode().getText());
      }
      assertEquals(List.of(">=", "=", ">>", "+", ">>>"), signs, name);
    }
  }

  @Test
  void aComputedMethodNameIsReadPastACommentAfterItsBracket() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "class A { [ /* the key */ 'size' ]() { return 1; } }\n");
    assertEquals("size", PsiTreeUtil.findChildOfType(file, JSFunction.class).getName());
  }

  @Test
  void yieldAndAwaitInABodyParsedOnItsOwnFollowTheirFunction() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.es6", """
      function* g(ok) { yield 1; if (ok) { yield* [2, 3]; } }
      async function f(p) { await (p); }
      function h(p) { await (p); }
      """);
    assertEquals(2, PsiTreeUtil.findChildrenOfType(file, JSYieldExpression.class).size());
    // No binary expression at all means yield* is not read as a multiplication.
    assertEquals(List.of(), PsiTreeUtil.findChildrenOfType(file, JSBinaryExpression.class));
    // await (p) is a prefix expression only in the async function. In the plain function h the
    // same text is a call of a function named await.
    assertEquals(List.of("await (p)"), PsiTreeUtil.findChildrenOfType(file, JSPrefixExpression.class).stream().map(e -> e.getText()).toList());
    assertEquals(List.of("await (p)"), PsiTreeUtil.findChildrenOfType(file, JSCallExpression.class).stream().map(e -> e.getText()).toList());
  }
}
