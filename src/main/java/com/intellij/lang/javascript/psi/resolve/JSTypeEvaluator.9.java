package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;

public class JSTypeEvaluator {
  /**
   * Each thread gets its own tracker, so complexity counts from concurrent evaluations never mix.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker>
    ourComplexityTracker = ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);

  protected final JSEvaluateContext myContext;
  protected final JSTypeEvaluationHelper myHelper;

  private boolean evaluateWithComplexityCheck(@NotNull final PsiElement element, @NotNull final Computable<?> computable) {
    return getComplexityTracker().runTask(() -> {
      processItem(element, computable);
      return true;
    });
  }

  @NotNull
  private static JSEvaluatorComplexityTracker getComplexityTracker() { return ourComplexityTracker.get(); }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context) {
    return isAstAccessAllowed(context, false);
  }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
    // AST access needs the context's permission and, unless explicitly allowed, an element from
    // the current file.
    return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
  }

  /**
   * The caller must pass a JSApplyPropertyElement, otherwise the cast throws ClassCastException.
   */
  private boolean applyDestructuringPropertyFromContext(PsiElement resolve, JSApplyContextElement peek) {
    // collect type now for property
    return applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek);
  }

  /**
   * A parameter counts even when it has neither an initializer nor a type annotation.
   */
  private static boolean hasInitializerOrTypeOrParameter(final JSInitializerOwner e) {
    return e.hasOwnInitializer()
           || e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null
           || e instanceof JSParameterListElement;
  }

  private static boolean hasTypeElement(final JSInitializerOwner owner) {
    return owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;
  }

  private boolean processFunctionInContext(final JSFunction function, final JSApplyContextElement pop) {
    // Stays null for context kinds other than a call or a new expression, and for a new expression
    // that has no method expression.
    JSExpression methodExpression = null;
    final boolean isNewCall = pop instanceof JSApplyInstanceContextElement;
    if (pop instanceof JSApplyCallElement) {
      methodExpression = ((JSApplyCallElement)pop).getMethodExpression();
    }
    else if (pop instanceof JSApplyInstanceContextElement) {
      final JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
      methodExpression = newExpression != null ? newExpression.getMethodExpression():null;
    }
    JSType jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

    if (isNewCall) {
      JSType typeFromConstructorName = getTypeFromConstructorName(function);
      if (typeFromConstructorName == null) {
        // Falls back to an any type so that typeFromConstructorName is never null; its source is
        // read below.
        typeFromConstructorName = JSAnyType.get(function, false);
      }
      // A union is checked member by member. With no declared return type, the list holds just the
      // constructor type, which passes the filter unchanged.
      List<JSType> types =
        jsType instanceof JSUnionType ? ((JSUnionType)jsType).getTypes() : Collections.singletonList(jsType != null ? jsType : typeFromConstructorName);

      // a constructor returning void, undefined or a primitive yields the constructed instance instead
      List<JSType> newTypes = ContainerUtil.filter(
        types,
        t -> !(t instanceof JSVoidType) && !(t instanceof JSUndefinedType) &&
             !(t instanceof JSPrimitiveType && ((JSPrimitiveType)t).isPrimitive())
      );
      // Example: a constructor declared to return string | Foo keeps only [Foo] after filtering,
      // so the constructed type is prepended and the result is the common type of the constructed
      // type and Foo.
      if (newTypes.size() < types.size()) newTypes.add(0, typeFromConstructorName);
      jsType =
        JSCompositeTypeImpl.getCommonType(newTypes, typeFromConstructorName.getSource(), false);
    }

    // The jQuery check applies only to plain calls, never to new expressions.
    if (!isNewCall) {
      final JSQualifiedName namespace = function.getJSNamespace().getQualifiedName();
      if (namespace instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespace).matches("jQuery")) addJQueryType(function);
    }

    boolean hasSomeTypeInner = false;

    // Returns false when no return type could be found. Generics are resolved against the call's
    // method expression before the type is added.
    if (jsType != null) {
      jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, function);
      addType(jsType, null, true);
      hasSomeTypeInner = true;
    }
    return hasSomeTypeInner;
  }

  private static JSStringLiteralTypeImpl createStringLiteralType(JSTypeSource typeSource, String text) {
    return new JSStringLiteralTypeImpl(text, false, typeSource);
  }

  /**
   * Two keys are equal only when the element, the overload flag and the provider class all match.
   * hashCode uses the same three fields, which keeps it consistent with equals.
   */
  public static class JSEvaluationKey {
    public final PsiElement myElement;
    public final boolean myIsContextualOverloadEvaluation;
    public final Class myProviderClass;

    public JSEvaluationKey(@NotNull PsiElement element, boolean isContextualOverloadEvaluation, @NotNull Class providerClass) {
      myElement = element;
      myIsContextualOverloadEvaluation = isContextualOverloadEvaluation;
      myProviderClass = providerClass;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Comparing getClass means a subclass instance is never equal to a base key.
      if (o == null || getClass() != o.getClass()) return false;

      JSEvaluationKey key = (JSEvaluationKey)o;

      if (!myElement.equals(key.myElement)) return false;
      if (myIsContextualOverloadEvaluation != key.myIsContextualOverloadEvaluation) return false;
      return myProviderClass.equals(key.myProviderClass);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myElement, myIsContextualOverloadEvaluation, myProviderClass);
    }
  }
}
