/*
 * Static factory methods that build JavaScript PSI patterns, mostly returned as Capture so callers
 * can keep chaining conditions. The simple factories only fix the element class. The argument and
 * assigned-value factories start from a candidate expression, walk up to its call or assignment
 * and check that context. The regexp, jQuery and HTML factories hand the decision to injection
 * helpers.
 */
package com.intellij.lang.javascript.patterns;

import com.intellij.lang.javascript.JSLanguageInjector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.injections.JSInjectionController;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.StringPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extending PlatformPatterns makes the platform factories, such as string() and psiElement(),
 * reachable through this class as well.
 */
public class JSPatterns extends PlatformPatterns {
  @NotNull
  public static JSElementPattern.Capture<JSStringTemplateExpression> stringTemplate() {
    return new JSElementPattern.Capture<>(JSStringTemplateExpression.class);
  }

  @NotNull
  public static JSElementPattern.Capture<ES6TaggedTemplateExpression> taggedTemplate(@NotNull ElementPattern<? extends JSExpression> tagPattern) {
    //noinspection RedundantCast
    return (JSElementPattern.Capture<ES6TaggedTemplateExpression>)new JSElementPattern.Capture<>(ES6TaggedTemplateExpression.class).withFirstChild(tagPattern);
  }

  @NotNull
  public static JSElementPattern.Capture<ES6TaggedTemplateExpression> taggedTemplate(@NotNull String tag) {
    return taggedTemplate(jsReferenceExpression().withQualifiedName(tag));
  }

  @NotNull
  public static JSElementPattern.Capture<JSStringTemplateExpression> taggedString(@NotNull String tag) {
    //noinspection RedundantCast
    return (JSElementPattern.Capture<JSStringTemplateExpression>)stringTemplate().withParent(taggedTemplate(tag));
  }

  /**
   * The acceptance test is a plain instanceof check, so a null candidate or any other element type
   * is rejected.
   */
  public static JSElementPattern.Capture<JSLiteralExpression> jsLiteralExpression() {
    return new JSElementPattern.Capture<>(new InitialPatternCondition<JSLiteralExpression>(JSLiteralExpression.class) {
      @Override
      public boolean accepts(@Nullable final Object o, final ProcessingContext context) {
        return o instanceof JSLiteralExpression;
      }
    });
  }

  @NotNull
  public static JSElementPattern.Capture<JSProperty> jsProperty() {
    return new JSElementPattern.Capture<>(JSProperty.class);
  }

  @NotNull
  public static JSElementPattern.Capture<JSExpression> jsExpression() {
    return new JSElementPattern.Capture<>(JSExpression.class);
  }

  @NotNull
  public static JSReferenceExpressionPattern jsReferenceExpression() {
    return new JSReferenceExpressionPattern();
  }

  @NotNull
  public static JSCallExpressionPattern jsCallExpression() {
    return new JSCallExpressionPattern();
  }

  @NotNull
  public static JSElementPattern.Capture<JSExpression> jsArgument(final JSReferenceExpressionPattern method, final int index) {
    return jsArgument(method, index, -1);
  }

  public static JSElementPattern.Capture<JSExpression> jsArgument(final String referenceName, final int index) {
    return jsArgument(referenceName, index, -1);
  }
  /**
   * Only the last reference name of the method expression is compared, so both foo(x) and a.foo(x)
   * match the name foo.
   */
  public static JSElementPattern.Capture<JSExpression> jsArgument(final String referenceName, final int index, final int argCount) {
    return jsArgument(jsReferenceExpression().withReferenceName(referenceName), index, argCount);
  }
  /**
   * The candidate must be an expression directly inside an argument list whose parent is a call,
   * and the call's method expression must match methodPattern.
   */
  private static JSElementPattern.Capture<JSExpression> jsArgument(final JSReferenceExpressionPattern methodPattern,
                                                                   final int index,
                                                                   final int argCount) {
    return new JSElementPattern.Capture<>(new InitialPatternCondition<JSExpression>(JSExpression.class) {
      @Override
      public boolean accepts(@Nullable final Object o, final ProcessingContext context) {
        if (!(o instanceof JSExpression)) return false;
        final PsiElement parent = ((JSExpression)o).getParent();
        if (!(parent instanceof JSArgumentList)) return false;
        final PsiElement prelem = parent.getParent();
        if (!(prelem instanceof JSCallExpression)) return false;
        if (!methodPattern.accepts(((JSCallExpression)prelem).getMethodExpression())) return false;
        final JSExpression[] children = ((JSArgumentList)parent).getArguments();
        // Identity comparison pins the candidate to its exact slot: for index 1 and argCount 2,
        // only b matches in foo(a, b), while nothing matches in foo(a, b, c) because the count
        // differs.
        return (argCount == -1 || argCount == children.length) && index < children.length && children[index] == o;
      }
    });
  }

  /**
   * Matches the right side of an assignment to a named property in an ECMAScript L4 file; a
   * non-empty varNames restricts the qualifier, and a null, empty or "*" className skips the
   * setter check.
   */
  public static JSElementPattern.Capture<JSExpression> asAssignedValue(final String propertyName, final String className, final String... varNames) {
    return new JSElementPattern.Capture<>(new InitialPatternCondition<JSExpression>(JSExpression.class) {

      @Override
      public boolean accepts(@Nullable final Object o, final ProcessingContext context) {
        if (!(o instanceof JSExpression)) return false;
        final PsiElement parent = ((JSExpression)o).getParent();
        if (!(parent instanceof JSAssignmentExpression)) return false;
        // The language is compared by identity, so files in any other language are rejected.
        if (parent.getContainingFile().getLanguage() != JavaScriptSupportLoader.ECMA_SCRIPT_L4) return false;
        final JSAssignmentExpression assignment = (JSAssignmentExpression)parent;
        // The candidate must be the right operand; an expression on the left of the same
        // assignment does not match.
        if (assignment.getROperand() != o) return false;
        JSExpression left = assignment.getLOperand();
        if (!(left instanceof JSDefinitionExpression)) return false;
        left = ((JSDefinitionExpression)left).getExpression();
        if (!(left instanceof JSReferenceExpression)) return false;
        final JSReferenceExpression jsReference = (JSReferenceExpression)left;
        if (!propertyName.equals(jsReference.getReferencedName())) return false;
        if (varNames.length > 0) {
          // The qualifier is the reference's first child, so for obj.value = x the name checked
          // against varNames is obj; an unqualified reference fails whenever varNames is
          // non-empty.
          final PsiElement variableName = jsReference.getFirstChild();
          if (!(variableName instanceof JSReferenceExpression)) return false;
          if (ArrayUtil.find(varNames, (((JSReferenceExpression)variableName).getReferencedName())) < 0) return false;
        }
        if (className != null && className.length() > 0 && !className.equals("*")) {
          // Resolution runs only after the name checks pass; the target must be a setter function
          // whose direct parent is a class with exactly this qualified name.
          final PsiElement function = jsReference.resolve();
          if (!(function instanceof JSFunction)) return false;
          if (!((JSFunction)function).isSetProperty()) return false;
          final PsiElement jsClass = function.getParent();
          if (!(jsClass instanceof JSClass)) return false;
          if (!className.equals(((JSClass)jsClass).getQualifiedName())) return false;
        }
        return true;
      }
    });
  }

  /**
   * Wraps JSLanguageInjector.hasUnicodeFlag, called with 0 as its second argument, in a string
   * pattern so it can be combined with other string conditions.
   */
  public static StringPattern hasUnicodeRegexpFlag() {
    return PlatformPatterns.string().with(new PatternCondition<String>("hasUnicodeRegexpFlag") {
      @Override
      public boolean accepts(@NotNull String s, ProcessingContext context) {
        return JSLanguageInjector.hasUnicodeFlag(s,0);
      }
    });
  }

  /**
   * Accepts any JS expression for which JSInjectionController.willInjectCss returns true; the
   * decision rests entirely with that controller.
   */
  public static JSElementPattern.Capture<JSExpression> jqueryArgument() {
    return jsExpression().with(new PatternCondition<JSExpression>("jqueryArgument") {
      @Override
      public boolean accepts(@NotNull JSExpression expression, ProcessingContext context) {
        return JSInjectionController.willInjectCss(expression);
      }
    });
  }

  /**
   * Same shape as jqueryArgument, but asks JSInjectionController.willInjectHtml instead.
   */
  public static JSElementPattern.Capture<JSExpression> isHtmlLikeText() {
    return jsExpression().with(new PatternCondition<JSExpression>("isHtmlLikeText") {
      @Override
      public boolean accepts(@NotNull JSExpression expression, ProcessingContext context) {
        return JSInjectionController.willInjectHtml(expression);
      }
    });
  }
}
