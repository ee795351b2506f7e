package com.intellij.structuralsearch;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.CompiledPattern;
import com.intellij.structuralsearch.impl.matcher.compiler.GlobalCompilingVisitor;
import com.intellij.structuralsearch.impl.matcher.predicates.MatchPredicate;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Structural search in JavaScript and its dialects: compiles a pattern with {@link JSCompilingVisitor}, matches with
 * {@link JSMatchingStrategy}, and checks a variable's expression type with {@link JSExprTypePredicate}.
 */
public class JSStructuralSearchProfile extends StructuralSearchProfile {
  @Override
  public boolean isMyLanguage(@NotNull Language language) {
    // isKindOf also accepts dialects derived from JavaScript, not only JavaScript itself.
    return language.isKindOf(JavascriptLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public CompiledPattern createCompiledPattern() {
    // A pattern compiled with a dialect in its options gets that dialect's strategy instead.
    CompiledPattern pattern = new CompiledPattern();
    pattern.setStrategy(JSMatchingStrategy.getInstance());
    return pattern;
  }

  @Override
  public void compile(PsiElement @NotNull [] elements, @NotNull GlobalCompilingVisitor globalVisitor) {
    // Each compile gets a fresh visitor bound to the given global visitor.
    new JSCompilingVisitor(globalVisitor).compile(elements);
  }

  @NotNull
  @Override
  public List<MatchPredicate> getCustomPredicates(@NotNull MatchVariableConstraint constraint,
                                                  @NotNull String name,
                                                  @NotNull MatchOptions options) {
    String type = constraint.getNameOfExprType();
    // A constraint without an expression type adds no predicate, so the variable matches any type.
    if (StringUtil.isEmpty(type)) return Collections.emptyList();
    // Hierarchy and case sensitivity are taken from the same constraint as the type name.
    return Collections.singletonList(new JSExprTypePredicate(type, constraint.isExprTypeWithinHierarchy(), constraint.isCaseSensitiveMatch()));
  }
}
