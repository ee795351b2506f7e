/*
 * Matches JavaScript reference expressions and adds chainable name checks: a dotted qualified
 * name, the last reference name, or a leading run of name parts. Each check is a PatternCondition
 * added through with, so several can be combined on one pattern and all of them must hold.
 */
package com.intellij.lang.javascript.patterns;

import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSReferenceExpressionPattern extends PsiElementPattern<JSReferenceExpression, JSReferenceExpressionPattern> {
  protected JSReferenceExpressionPattern() {
    super(JSReferenceExpression.class);
  }

  public JSReferenceExpressionPattern withQualifiedName(String qualifiedName) {
    // The dotted name is split once, when the pattern is built, so a.b.c becomes the parts a, b, c
    // and every later match reuses that array.
    final String[] parts = ArrayUtil.toStringArray(StringUtil.split(qualifiedName, "."));
    return with(new PatternCondition<JSReferenceExpression>("qualifiedName") {
      @Override
      public boolean accepts(@NotNull JSReferenceExpression referenceExpression, ProcessingContext context) {
        return JSSymbolUtil.isAccurateReferenceExpressionName(referenceExpression, parts);
      }
    });
  }

  public JSReferenceExpressionPattern withReferenceName(String name) {
    return with(new PatternCondition<JSReferenceExpression>("referenceName") {
      @Override
      public boolean accepts(@NotNull JSReferenceExpression referenceExpression, ProcessingContext context) {
        // StringUtil.equals accepts null on either side, so a null name only matches a reference
        // whose name is null.
        return StringUtil.equals(referenceExpression.getReferenceName(), name);
      }
    });
  }

  public JSReferenceExpressionPattern withNameStartingWith(final String... namespace) {
    final List<String> names = Arrays.asList(namespace);
    return with(new PatternCondition<JSReferenceExpression>("nameStartingWith") {
      @Override
      public boolean accepts(@NotNull JSReferenceExpression referenceExpression, ProcessingContext context) {
        List<String> my = JSSymbolUtil.getReferenceParts(referenceExpression);
        // A null parts list fails the match; otherwise the parts must begin with the given names,
        // so a.b.c matches the names a and b.
        return my != null && ContainerUtil.startsWith(my, names);
      }
    });
  }

}
