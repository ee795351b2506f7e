/*
 * Validates constructors of JavaScript classes against their superclass. checkConstructor first
 * looks for a super(...) call in the constructor without entering nested scopes. It then uses the
 * class's extends list to decide whether such a call is forbidden (the class is not derived) or
 * required (an ES6 class, or a superclass constructor with required parameters). Only when that
 * requirement passes does it walk the constructor in traversal order and report every this or
 * super access reached before a super call. All problems go through the reporter given at
 * construction.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static checker of JavaScript constructors.
 *
 * Supports ES6 class inheritance and the traditional one.
 */
public class JSConstructorChecker {
  @NotNull
  protected final JSAnnotatorProblemReporter myProblemReporter;

  public JSConstructorChecker(@NotNull JSAnnotatorProblemReporter problemReporter) {
    myProblemReporter = problemReporter;
  }

  /**
   * Checks constructor {@code constructor} belonging to class {@code jsClass}.
   */
  public void checkConstructor(@NotNull JSFunction constructor, @NotNull JSClass jsClass) {
    // Interfaces are skipped entirely, before any tree walk.
    if (jsClass.isInterface()) return;
    JSCallExpression baseConstructorCall = findAnyBaseConstructorCall(constructor);
    // A class with no extends clause, an empty one, or only `extends null` counts as not derived;
    // in an ES6 class a super(...) call there is an error, and no further checks run.
    if (!isDerived(jsClass)) {
      if (JSClassUtils.isES6ClassImplementation(jsClass) && baseConstructorCall != null) {
        final String message = JSBundle.message("javascript.validation.message.base.constructor.in.not.derived");
        myProblemReporter.registerGenericError(baseConstructorCall, message);
      }
      return;
    }
    // Member-access checks run only when isBaseConstructorCallValid returns true, so a missing
    // super call that got an annotation is reported on its own.
    if (isBaseConstructorCallValid(constructor, jsClass, baseConstructorCall)) {
      checkInstanceMemberAccesses(constructor);
    }
  }

  protected boolean isBaseConstructorCallValid(@NotNull JSFunction constructor, @NotNull JSClass jsClass, @Nullable JSCallExpression baseConstructorCall) {
    final boolean isECMA6ClassImplementation = JSClassUtils.isES6ClassImplementation(jsClass);

    final JSFunction nontrivialSuperClassConstructor = getNontrivialSuperClassConstructor(jsClass);

    // ES6 classes always need a super call, whatever the base constructor is; other classes need
    // one only when a superclass constructor has required parameters.
    if ((isECMA6ClassImplementation || nontrivialSuperClassConstructor != null) &&
        baseConstructorCall == null) {
      final PsiElement place = JSAnnotatingVisitor.getPlaceForNamedElementProblem(constructor);

      final String message = JSBundle.message("javascript.validation.message.missed.super.constructor.call");
      final Annotation annotation = myProblemReporter.registerGenericError(place, message);

      // With no annotation there is nothing to attach the fix to, and true is returned so the
      // member-access walk still runs.
      if (annotation == null) return true;
      // The fix receives the base constructor that has required parameters, which may be null when
      // only the ES6 rule made the call mandatory.
      annotation.registerFix(JSFixFactory.getInstance().addSuperInvocationFix(constructor, nontrivialSuperClassConstructor));
      return false;
    }
    return true;
  }

  protected void checkInstanceMemberAccesses(@NotNull JSFunction constructor) {
    final InstanceAccessValidatingVisitor visitor = new InstanceAccessValidatingVisitor();
    // The walk follows tree order, so "before the super call" means earlier in traversal and not
    // on every control-flow path: a super() inside an if branch clears every later this access.
    constructor.acceptChildren(visitor);

    // arguments of super calls are checked separately, before the super call counts as visited
    for (JSCallExpression constructorCall : visitor.baseConstructorCalls) {
      (new InstanceAccessValidatingVisitor()).visitElement(constructorCall.getArgumentList());
    }
  }

  /**
   * Finds super constructor call expression.
   */
  @Contract("null -> null")
  protected JSCallExpression findAnyBaseConstructorCall(@Nullable JSFunction jsFunction) {
    if (jsFunction == null) return null;

    final Ref<JSCallExpression> result = new Ref<JSCallExpression>();
    // Once a match is stored, the visitor stops descending, and it never enters elements that
    // JSUtils reports as scope owners; calling acceptChildren means this filter applies only below
    // jsFunction itself.
    final JSSingleScopeVisitor visitor = new JSSingleScopeVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (result.get() != null) return;
        super.visitElement(element);
      }

      @Override
      public void visitJSCallExpression(JSCallExpression node) {
        // A matching call is stored without visiting its arguments, while other calls are
        // descended into, so super() nested as in foo(super()) is still found.
        if (isBaseConstructorCall(node)) {
          result.set(node);
          return;
        }
        super.visitJSCallExpression(node);
      }
    };
    jsFunction.acceptChildren(visitor);
    return result.get();
  }

  @Nullable
  public static JSFunction getNontrivialSuperClassConstructor(@NotNull JSClass clazz) {
    // A fresh set for each query keeps the recursion from looping on cyclic inheritance.
    return getNontrivialSuperClassConstructorRecursively(clazz, new HashSet<JSClass>());
  }

  @Nullable
  private static JSFunction getNontrivialSuperClassConstructorRecursively(@NotNull JSClass clazz, Set<JSClass> processedClasses) {
    // For TypeScript classes, any indirect super constructor with required parameters wins before
    // the direct superclasses are examined.
    if (clazz instanceof TypeScriptClass) {
      for (JSFunction function : ((TypeScriptClass)clazz).getIndirectSuperConstructors()) {
        if (ValidateTypesUtil.hasRequiredParameters(function)) {
          return function;
        }
      }
    }
    final JSClass[] classes = clazz.getSuperClasses();
    // The first non-interface superclass that either declares a constructor or is not yet
    // processed decides the result. Example: with C extends B extends A, where B has no
    // constructor and A has constructor(x), the result is A's constructor; if A had constructor()
    // instead, the result would be null.
    for (JSClass aClass : classes) {
      if (aClass.isInterface()) continue;
      final JSFunction constructor = aClass.getConstructor();
      if (constructor != null) {
        return ValidateTypesUtil.hasRequiredParameters(constructor) ? constructor : null;
      }
      // add returns false for an already visited class, which moves on to the next superclass
      // instead of recursing again.
      if (processedClasses.add(aClass)) {
        return getNontrivialSuperClassConstructorRecursively(aClass, processedClasses);
      }
    }
    return null;
  }

  private static boolean isBaseConstructorCall(final JSCallExpression callExpression) {
    final JSExpression methodExpression = callExpression.getMethodExpression();
    return methodExpression instanceof JSSuperExpression;
  }

  protected static boolean isDerived(@NotNull JSClass jsClass) {
    final JSReferenceList referenceList = jsClass.getExtendsList();
    if (referenceList == null) {
      return false;
    }

    final JSExpression[] expressions = referenceList.getExpressions();
    if (ArrayUtil.isEmpty(expressions)) {
      return false;
    }

    // A lone `null` literal, as in `class X extends null`, counts as not derived.
    return !(expressions.length == 1 && isNull(expressions[0]));
  }

  private static boolean isNull(JSExpression expression) {
    return (expression instanceof JSLiteralExpression)
           && ((JSLiteralExpression)expression).getExpressionKind(false) == JSLiteralExpressionKind.NULL;
  }

  /**
   * Recursive visitor that neither visits nor descends into any element JSUtils.isScopeOwner
   * accepts.
   */
  private static class JSSingleScopeVisitor extends JSRecursiveElementVisitor {
    @Override
    public void visitElement(PsiElement element) {
      if (!JSUtils.isScopeOwner(element)) {
        super.visitElement(element);
      }
    }
  }

  private class InstanceAccessValidatingVisitor extends JSSingleScopeVisitor {
    /**
     * Set by the first super call reached and never cleared; each this or super seen while it is
     * false is reported.
     */
    boolean myBaseConstructorVisited;

    /**
     * Every super call reached, in traversal order. visitJSCallExpression does not descend into
     * them, so an expression like `super(this.x)` is only reported by the later pass over their
     * arguments.
     */
    public final List<JSCallExpression> baseConstructorCalls = new ArrayList<JSCallExpression>();

    @Override
    public void visitJSCallExpression(JSCallExpression node) {
      if (isBaseConstructorCall(node)) {
        baseConstructorCalls.add(node);
        myBaseConstructorVisited = true;
      } else {
        super.visitJSCallExpression(node);
      }
    }

    @Override
    public void visitJSThisExpression(JSThisExpression node) {
      if (!myBaseConstructorVisited) {
        registerReferenceError(node, JSBundle.message("javascript.validation.message.this.before.super.call"));
      }
    }

    @Override
    public void visitJSSuperExpression(JSSuperExpression superExpression) {
      if (!myBaseConstructorVisited) {
        registerReferenceError(superExpression, JSBundle.message("javascript.validation.message.baseMethod.before.super.call"));
      }
    }

    private void registerReferenceError(@NotNull final PsiElement target, @NotNull final String message) {
      // The error goes on the nearest enclosing reference expression when there is one: in
      // `this.foo.bar = 1` that is `this.foo` rather than the bare `this`.
      final PsiElement highlightTarget = PsiTreeUtil.getParentOfType(target, JSReferenceExpression.class);
      myProblemReporter.registerGenericError(highlightTarget == null ? target : highlightTarget, message);
    }
  }
}
