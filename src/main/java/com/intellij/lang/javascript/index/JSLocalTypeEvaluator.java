/*
 * Computes a JSType for a JavaScript expression from its own syntax tree alone, without resolving
 * what names refer to. The static entry points build an evaluator holding three flags and call
 * evaluate, which recurses through literals, arrays, object literals, conditionals, parentheses,
 * assignments and indexed access. When code-based types are enabled, new-expressions, calls,
 * tagged templates and references become deferred types that wrap the evaluated callee or
 * qualifier. Anything left over may get a locally evaluated namespace; otherwise the result is
 * null, meaning the type cannot be determined locally.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLocalTypeEvaluator {
  /**
   * When set, the final namespace fallback in evaluate is tried only for new-expressions; the
   * three-argument overload also reuses this flag as the object-literal skip.
   */
  private final boolean mySkipExpressionsHavingStubs;
  /**
   * Enables the second stage of evaluate, which turns new, call, tagged-template and reference
   * expressions into deferred types.
   */
  private final boolean myAddCodeBasedTypes;
  /**
   * When set, object literals get no record type and fall through to the later stages, which
   * usually yields null.
   */
  private final boolean mySkipObjectLiterals;
  
  private JSLocalTypeEvaluator(boolean skipExpressionsHavingStubs, boolean addCodeBasedTypes, boolean skipObjectLiterals) {
    this.myAddCodeBasedTypes = addCodeBasedTypes;
    this.mySkipExpressionsHavingStubs = skipExpressionsHavingStubs;
    this.mySkipObjectLiterals = skipObjectLiterals;
  }

  /**
   * Leaves code-based types off; a null expression still gives a non-null result because evaluate
   * maps null to an undefined type.
   */
  @Nullable
  @Contract("null, _ -> !null")
  public static JSType evaluateTypeLocally(@Nullable JSExpression expression, boolean skipExpressionsHavingStubs) {
    return evaluateTypeLocally(expression, skipExpressionsHavingStubs, false);
  }

  /**
   * Object literals are skipped exactly when stub-backed expressions are skipped.
   */
  @Nullable
  @Contract("null, _, _ -> !null")
  public static JSType evaluateTypeLocally(@Nullable JSExpression expression, boolean skipExpressionsHavingStubs, boolean addCodeBasedTypes) {
    return new JSLocalTypeEvaluator(skipExpressionsHavingStubs, addCodeBasedTypes, skipExpressionsHavingStubs).evaluate(expression);
  }
  
  @Nullable
  @Contract("null, _, _, _ -> !null")
  public static JSType evaluateTypeLocally(@Nullable JSExpression expression, boolean skipExpressionsHavingStubs, boolean addCodeBasedTypes, boolean skipObjectLiterals) {
    return new JSLocalTypeEvaluator(skipExpressionsHavingStubs, addCodeBasedTypes, skipObjectLiterals).evaluate(expression);
  }

  /**
   * Only a return that is the block's last statement counts, so a function whose last statement is
   * not a return, or that has no block, gives null. A bare return gives an undefined type.
   */
  @Nullable
  public static JSType evaluateReturnedTypeLocally(@NotNull JSFunction function) {
    JSBlockStatement block = function.getBlock();
    // The search starts before the block's last child, skipping trailing non-statement children.
    JSStatement lastStatement = block == null ? null : PsiTreeUtil.getPrevSiblingOfType(block.getLastChild(), JSStatement.class);
    if (lastStatement instanceof JSReturnStatement) {
      JSExpression returnExpression = ((JSReturnStatement)lastStatement).getExpression();
      return evaluateTypeLocally(returnExpression, false);
    }
    return null;
  }

  /**
   * Returns null whenever any required part cannot be typed locally; callers treat null as
   * unknown, not as an error.
   */
  @Nullable
  private JSType evaluate(@Nullable JSExpression expression) {
    // Built once and shared by every type this call creates for the node.
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true);
    // Covers plain literals and literals with a sign, such as -1, which get their type from the
    // constant.
    if (JSSymbolUtil.isLiteralOrLiteralWithSign(expression)) {
      return JSTypeEvaluator.getTypeFromConstant(expression);
    }
    if (expression instanceof JSArrayLiteralExpression) {
      // An element that cannot be typed makes the whole array unknown rather than producing a
      // partial tuple.
      List<JSType> types = ContainerUtil.newSmartList();
      for (JSExpression element : StreamEx.of(((JSArrayLiteralExpression)expression).getExpressionStream())) {
        JSType locallyEvaluatedType = evaluate(element);
        if (locallyEvaluatedType == null) {
          return null;
        }
        types.add(locallyEvaluatedType);
        // Arrays longer than five elements give null; for [1,2,3,4,5,6] this returns when the
        // sixth type is added.
        if (types.size() > 5) {
          return null;
        }
      }

      // Two or more mutually equivalent element types collapse to an array type, so [1, 2] becomes
      // an array of the first element's type; mixed contents such as ['a', 1], single elements and
      // empty arrays become tuples.
      if (types.size() > 1) {
        boolean allEquivalent = true;
        JSType firstType = types.get(0);
        for (int i = 1; i < types.size(); i++) {
          if (!firstType.isEquivalentTo(types.get(i), new ProcessingContext(), false)) {
            allEquivalent = false;
            break;
          }
        }

        if (allEquivalent) {
          return new JSArrayTypeImpl(firstType, typeSource);
        }
      }
      return JSTupleTypeImpl.createTupleType(typeSource, types, false, -1, false);
    }
    else if (expression instanceof JSObjectLiteralExpression && !mySkipObjectLiterals) {
      JSProperty[] properties = ((JSObjectLiteralExpression)expression).getProperties();
      List<JSRecordType.TypeMember> members = new ArrayList<>(properties.length);

      for (JSProperty property : properties) {
        // One property that cannot be evaluated locally aborts the whole literal, while a property
        // with a null name is just left out.
        if (!property.canBeLocallyEvaluated()) {
          return null;
        }
        String name = property.getName();
        if (name != null) {
          JSType type = evaluate(property.getValue());
          if (type == null) return null;
          // The member is marked const only when the property tracks const status and reports it
          // as const.
          members.add(new JSRecordTypeImpl.PropertySignatureImpl(name,
                                                                 type,
                                                                 false,
                                                                 property instanceof JSConstStatusOwner && ((JSConstStatusOwner)property).isConst(),
                                                                 property));
        }
      }
      return new JSFreshObjectLiteralTypeImpl(typeSource, members);
    }
    else if (expression instanceof JSConditionalExpression) {
      // Both branches are evaluated and unknown ones dropped; if both are unknown, evaluation
      // falls through to the later stages.
      JSType thenType = evaluate(((JSConditionalExpression)expression).getThen());
      JSType elseType = evaluate(((JSConditionalExpression)expression).getElse());

      List<JSType> types = new SmartList<>();
      ContainerUtil.addAllNotNull(types, thenType, elseType);

      if (!types.isEmpty()) {
        if (types.size() == 1) {
          // With only one branch known, the type is kept but no longer marked strict, since the
          // other branch is unknown.
          return types.get(0).copyWithStrict(false);
        }
        // The shared source stays strict only if both branch types are strict; otherwise a copy
        // made with strict false is used.
        boolean isStrictType = types.size() == 2 && types.get(0).isSourceStrict() && types.get(1).isSourceStrict();
        JSTypeSource commonTypeSource = isStrictType ? typeSource : JSTypeSourceFactory.copyTypeSource(typeSource, isStrictType);
        return JSCompositeTypeImpl.getCommonType(types, commonTypeSource, false);
      }
    }
    else if (expression instanceof JSParenthesizedExpression) {
      return evaluate(((JSParenthesizedExpression)expression).getInnerExpression());
    }
    else if (expression instanceof JSAssignmentExpression) {
      // An assignment evaluates to its right-hand side, so a = [1, 2] types as the array literal.
      return evaluate(((JSAssignmentExpression)expression).getROperand());
    }
    else if (expression instanceof JSIndexedPropertyAccessExpression) {
      JSExpression qualifier = ((JSIndexedPropertyAccessExpression)expression).getQualifier();
      // The qualifier must be known; the index type may be null when it cannot be evaluated, and
      // the deferred type is built anyway.
      JSType qualifierType = evaluate(qualifier);
      if (qualifierType != null) {
        JSType argumentType = evaluate(((JSIndexedPropertyAccessExpression)expression).getIndexExpression());
        return new JSApplyIndexedAccessType(qualifierType, argumentType, typeSource);
      }
    }
    else if (expression == null) {
      // A missing expression counts as undefined.
      return new JSUndefinedType(typeSource);
    }

    // Reached only when the structural cases above gave no result.
    if (myAddCodeBasedTypes) {
      if (expression instanceof JSNewExpression) {
        JSExpression methodExpression = ((JSNewExpression)expression).getMethodExpression();
        // A new-expression without a callee, or whose callee is unknown or any, returns null here
        // and so never reaches the namespace fallback.
        JSType innerType = methodExpression != null ? evaluate(methodExpression) : JSAnyType.get(expression, false);
        if (innerType != null && !(innerType instanceof JSAnyType)) {
          return new JSApplyNewType(innerType, typeSource);
        }
        return null;
      }
      else if (expression instanceof JSCallExpression) {
        // Require calls get their dedicated type before the generic call handling.
        JSRequireCallExpressionType requireCallType = CommonJSUtil.getTypeIfRequireCall((JSCallExpression)expression);
        if (requireCallType != null) return requireCallType;

        JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();
        JSType argumentTypes = getApplyCallType((JSCallExpression)expression, methodExpression, typeSource);
        if (argumentTypes != null) {
          return argumentTypes;
        }
      }
      else if (expression instanceof ES6TaggedTemplateExpression) {
        JSExpression tag = ((ES6TaggedTemplateExpression)expression).getTag();
        JSType argumentTypes = getApplyCallType((JSCallLikeExpression)expression, tag, typeSource);
        if (argumentTypes != null) {
          return argumentTypes;
        }
      }
      else if (expression instanceof JSReferenceExpression) {
        String referenceName = ((JSReferenceExpression)expression).getReferenceName();
        if (referenceName != null) {
          JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
          if (qualifier == null) {
            // An unqualified name first tries a predefined type and otherwise becomes a by-name
            // reference type.
            JSType predefinedType = JSSymbolUtil.getPredefinedType((JSReferenceExpression)expression);
            if (predefinedType != null) return predefinedType;
            return new JSReferenceType(referenceName, typeSource);
          }
          else {
            // A qualified name such as a.b becomes a reference to b on the evaluated type of a,
            // and only when that qualifier type is known.
            JSType qualifierType = evaluate(qualifier);
            if (qualifierType != null) return new JSQualifiedReferenceType(referenceName, qualifierType, typeSource);
          }
        }
      }
    }

    // Without the skip flag every unmatched expression may still resolve to a namespace; with it,
    // only new-expressions get this chance.
    if (!mySkipExpressionsHavingStubs || expression instanceof JSNewExpression) {
      JSNamespace result = JSSymbolUtil.evaluateNamespaceLocally(expression);
      if (result != null)
        return result;
    }

    return null;
  }

  /**
   * The callee must evaluate to a known, non-any type; arguments are then evaluated in order
   * without aborting on ones that cannot be typed, and both are wrapped in a deferred call type.
   */
  @Nullable
  private JSType getApplyCallType(@NotNull JSCallLikeExpression expression, @Nullable JSExpression methodExpression, @NotNull JSTypeSource typeSource) {
    JSType innerType = methodExpression != null ? evaluate(methodExpression) : null;
    if (innerType != null && !(innerType instanceof JSAnyType)) {
      List<JSType> argumentTypes = ContainerUtil.map(expression.getArguments(), this::evaluate);
      return new JSApplyCallType(innerType, argumentTypes, typeSource);
    }
    return null;
  }
}
