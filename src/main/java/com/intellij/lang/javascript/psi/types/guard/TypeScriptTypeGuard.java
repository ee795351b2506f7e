/*
 * Builds type guards for TypeScript references and supplies the TypeScript-specific narrowing
 * hooks of JSControlFlowTypeGuard. The static factory reads the tsconfig of the reference's file,
 * takes auto-type flags from it, and under strictNullChecks widens the starting type of an
 * optional declaration with `undefined` before creating a JSTypeGuardChecker. Call expressions
 * narrow through type predicates by recording which positions hold the guarded reference, and `in`
 * checks are passed to the TypeScript operation class.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeByTypePredicateOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSTypeOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.TypeScriptNarrowTypeByInKeywordOperation;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import gnu.trove.TIntHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptTypeGuard extends JSControlFlowTypeGuard {
  TypeScriptTypeGuard(@NotNull JSReferenceExpression reference) {
    super(reference);
  }

  /**
   * Properties never count as optional here, nor does anything with an initializer; otherwise the
   * element must be a JSOptionalOwner reporting itself optional, so a null or unrelated element
   * gives false.
   */
  private static boolean isOptionalProperty(@Nullable final PsiElement resolveResult) {
    if (resolveResult instanceof JSProperty) {
      return false;
    }

    if (resolveResult instanceof JSInitializerOwner) {
      if (((JSInitializerOwner)resolveResult).hasInitializer()) {
        return false; // parameter with initializer can't be undefined
      }
    }

    return resolveResult instanceof JSOptionalOwner && ((JSOptionalOwner) resolveResult).isOptional();
  }

  @Nullable
  private static JSType addUndefinedTypeForOptionalProperties(@Nullable JSType startType,
                                                              @Nullable PsiElement resolveSource,
                                                              @Nullable final TypeScriptConfig config) {
    // Without a tsconfig for the file, or without strictNullChecks, the declared type is used as is.
    if (config == null || !config.strictNullChecks()) return startType;
    // Only an optional declaration with a known type is widened, and the type source for the
    // result is created from that declaration.
    if (isOptionalProperty(resolveSource) && startType != null) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveSource, true);
      return wrapWithUndefined(startType, source);
    }

    return startType;
  }

  @Nullable
  public static JSType wrapWithUndefined(@Nullable JSType startType, @Nullable JSTypeSource source) {
    // A missing source falls back to the start type's own source, and a type whose source is not
    // TypeScript comes back unchanged. Otherwise the result is a composite of the start type and
    // the named type `undefined`, e.g. `string` combined with `undefined`.
    if (startType == null) return null;
    if (source == null) source = startType.getSource();
    if (!source.isTypeScript()) {
      return startType;
    }
    return new JSCompositeTypeImpl(source, startType, JSNamedTypeFactory.createType("undefined", source, JSContext.UNKNOWN));
  }

  @NotNull
  public static JSTypeGuardChecker createTypeScriptTypeGuard(@NotNull final JSReferenceExpression reference,
                                                             @Nullable final JSType startType,
                                                             @Nullable final PsiElement resolveResult) {
    // Config is null when the file has no tsconfig; both the strict flag below and the `undefined`
    // widening treat a null config as off.
    final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(reference.getContainingFile());
    boolean useAutoVariableType = false;
    boolean useAutoArrayType = false;

    // Auto-type flags stay false unless there is a resolve target, the config check passes and the
    // target reports states; the pair's first value is the variable flag and the second the array
    // flag.
    if (resolveResult != null && checkUseAutoTypeFromConfig(reference, resolveResult, config)) {
      final Pair<Boolean, Boolean> states = JSTypeGuardUtil.getAutoTypeStates(resolveResult);
      if (states != null) {
        useAutoVariableType = states.first;
        useAutoArrayType = states.second;
      }
    }

    final boolean isStrict = config != null && config.strictNullChecks();

    // The checker takes the array flag before the variable flag, the reverse of their declaration
    // order above, so this positional order matters.
    return new JSTypeGuardChecker(reference,
                                  addUndefinedTypeForOptionalProperties(startType, resolveResult, config),
                                  useAutoArrayType,
                                  useAutoVariableType, isStrict);
  }

  @Override
  @NotNull
  protected JSTypeOperation createNarrowByCallExpressionOperation(@NotNull JSTypeOperation prev,
                                                                  @NotNull JSCallExpression expr,
                                                                  boolean assumeTrue) {
    // Records each position holding the guarded reference, with -1 standing for the call's
    // receiver: `x.isFoo()` gives {-1}, `isFoo(a, x)` gives {1}. With no match the previous
    // operation is kept; otherwise the predicate operation gets the set and the branch flag.
    final TIntHashSet matched = new TIntHashSet();
    if (checkMethodCallPredicateCandidate(expr)) {
      matched.add(-1);
    }

    final JSExpression[] arguments = expr.getArguments();
    for (int i = 0; i < arguments.length; i++) {
      final JSExpression argument = arguments[i];
      if (argument instanceof JSReferenceExpression && isMatchingReference(myReference, argument)) {
        matched.add(i);
      }
    }

    if (matched.isEmpty()) return prev;

    return new JSNarrowTypeByTypePredicateOperation(prev, expr, matched, assumeTrue);
  }

  /**
   * Calls whose callee is not a reference expression never mark the receiver.
   */
  private boolean checkMethodCallPredicateCandidate(@NotNull final JSCallExpression expr) {
    final PsiElement method = expr.getMethodExpression();
    if (method instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)method).getQualifier();
      return isMatchingReference(myReference, qualifier);
    }
    return false;
  }

  @Override
  protected boolean containsMatchingReferenceDiscriminantCandidate(@Nullable final PsiElement subElement,
                                                                   @Nullable final PsiElement callArgument) {
    // Only a named reference argument qualifies, and then only its qualifier is checked against
    // subElement through containsMatchingReference: for the argument `x.kind`, that is `x`. An
    // unqualified argument passes a null qualifier.
    if (subElement == null || callArgument == null) return false;

    if (!(callArgument instanceof JSReferenceExpression)) return false;

    final JSReferenceExpression refExpression = (JSReferenceExpression)callArgument;
    final String name = refExpression.getReferenceName();
    if (StringUtil.isEmpty(name)) return false;

    final JSExpression qualifier = refExpression.getQualifier();
    return containsMatchingReference(subElement, qualifier);
  }

  @Override
  @NotNull
  protected JSTypeOperation createNarrowTypeByInKeywordOperation(@NotNull JSTypeOperation prev,
                                                                   @NotNull PsiElement propertySource,
                                                                   @NotNull String property,
                                                                   boolean assumeTrue) {

    return new TypeScriptNarrowTypeByInKeywordOperation(prev, propertySource, property, assumeTrue);
  }
}
