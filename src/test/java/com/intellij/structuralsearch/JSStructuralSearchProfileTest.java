/*
 * Checks the JavaScript structural search profile, taken from the registered profiles by the
 * file's language. One test compiles a call pattern, collects the words a file must contain, and
 * tries the pattern's handler on every expression of a parsed file. The other builds the predicate
 * that a type constraint on a pattern variable turns into and applies it to literals.
 */
package com.intellij.structuralsearch;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.structuralsearch.impl.matcher.CompiledPattern;
import com.intellij.structuralsearch.impl.matcher.MatchContext;
import com.intellij.structuralsearch.impl.matcher.compiler.CompileContext;
import com.intellij.structuralsearch.impl.matcher.compiler.GlobalCompilingVisitor;
import com.intellij.structuralsearch.impl.matcher.predicates.MatchPredicate;
import example.HostExample;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSStructuralSearchProfileTest {
  @Test
  void aCompiledCallPatternMatchesCallsAndSearchesOnlyFilesWithItsName() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile code = host.parse("a.js", "var n = 1 + 2; foo(n);");
    // The profile is chosen by the language of the code under search, not of the pattern.
    StructuralSearchProfile profile = profile(code);
    CompiledPattern pattern = profile.createCompiledPattern();
    CompileContext context = new CompileContext(pattern, new MatchOptions());
    // The pattern is parsed as its own file. Its top-level children are the elements handed to the
    // compiler, and the first of them is the one matched below.
    PsiElement[] elements = host.parse("pattern.js", "foo(1)").getChildren();
    profile.compile(elements, new GlobalCompilingVisitor(context));
    // Compiling records the words that a file must contain to be searched at all. For "foo(1)"
    // that is only the name "foo".
    assertEquals(List.of("foo"), List.copyOf(context.getWords()));

    // Matching reuses the compiled pattern and the options that the compile context holds.
    MatchContext match = new MatchContext(pattern, context.getOptions());
    List<String> matched = new ArrayList<>();
    for (JSExpression expression : PsiTreeUtil.findChildrenOfType(code, JSExpression.class)) {
      // The handler registered for the pattern's first element decides each match.
      if (pattern.getHandler(elements[0]).match(elements[0], expression, match)) matched.add(expression.getText());
    }
    // Of all the expressions in the code, only the call to foo is accepted.
    assertEquals(List.of("foo(n)"), matched);
    // the strategy goes on into JavaScript code only
    assertTrue(pattern.getStrategy().continueMatching(PsiTreeUtil.findChildOfType(code, JSCallExpression.class)));
    // The first child of a parsed CSS file stands for code in another language.
    assertFalse(pattern.getStrategy().continueMatching(host.parse("a.css", "a { color: red; }").getFirstChild()));
  }

  @Test
  void aTypeConstraintOnAVariableMatchesExpressionsOfThatType() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile code = host.parse("a.ts", "var n = 1 + 2; var s = 'a';");
    // the constraint as the search dialog sets it
    MatchVariableConstraint constraint = new MatchVariableConstraint() {
      @NotNull
      @Override
      public String getNameOfExprType() {
        // Only the expression type is set. Every other part of the constraint keeps its default.
        return "number";
      }
    };
    // "x" is the name of the pattern variable the constraint belongs to. The profile turns the
    // type constraint into exactly one predicate.
    List<MatchPredicate> predicates = profile(code).getCustomPredicates(constraint, "x", new MatchOptions());
    assertEquals(1, predicates.size());
    List<String> matched = new ArrayList<>();
    for (JSLiteralExpression literal : PsiTreeUtil.findChildrenOfType(code, JSLiteralExpression.class)) {
      // Each literal is tested over its whole text, from 0 to its length, with no match context.
      if (predicates.get(0).match(literal, 0, literal.getTextLength(), null)) matched.add(literal.getText());
    }
    // The number literals 1 and 2 pass, and the string 'a' does not.
    assertEquals(List.of("1", "2"), matched);
  }

  /** The profile that the host takes for the file's language. */
  private static StructuralSearchProfile profile(PsiFile file) {
    // Takes the first registered profile that accepts the language. orElseThrow fails the test
    // with NoSuchElementException when none does.
    return ExtensionPointName.<StructuralSearchProfile>create("com.intellij.structuralsearch.profile").getExtensionList().stream().filter(p -> p.isMyLanguage(file.getLanguage())).findFirst().orElseThrow();
  }
}
