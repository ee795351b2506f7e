package com.intellij.lang.javascript.ecmascript6;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeWithSignature;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ThreeState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the functions a call can reach (declared functions, overloads, the call and construct
 * signatures of a typed variable) and picks the overload that fits the call. The type-based choice
 * itself is made by {@link JSTypeSignatureChooser}; this class gathers the candidates and answers
 * the arity questions shared by the type checks.
 */
public final class TypeScriptSignatureChooser {
  /**
   * Puts the results that are functions before the others, keeping the order within each group.
   */
  public static final Comparator<ResolveResultSink.JSResolveResultForSymbolProcessor> FUNCTIONS_FIRST_RESOLVE_RESULT =
    Comparator.comparingInt(result -> result.getResolveResult().getElement() instanceof JSFunctionItem ? 0 : 1);

  private TypeScriptSignatureChooser() {
  }

  /**
   * The call or new expression whose callee the element is, or null when it is not called.
   */
  @Nullable
  public static JSCallLikeExpression getCallLikeExpression(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiElement parent = element.getParent();
    // Only the callee counts: in f(x), x gives null.
    if (parent instanceof JSCallLikeExpression && ((JSCallLikeExpression)parent).getMethodExpression() == element) {
      return (JSCallLikeExpression)parent;
    }
    return null;
  }

  /**
   * The least number of arguments a call must pass: up to the last parameter that is neither
   * optional nor rest.
   */
  public static int getMinArgumentCount(@NotNull List<? extends JSParameterTypeDecorator> parameters) {
    // min is one past the last required parameter, so an optional parameter before a required one
    // still counts: (a, b?, c) gives 3, (a, b?, ...r) gives 1.
    int min = 0;
    for (int i = 0; i < parameters.size(); i++) {
      JSParameterTypeDecorator parameter = parameters.get(i);
      if (!parameter.isOptional() && !parameter.isRest()) {
        min = i + 1;
      }
    }
    return min;
  }

  /**
   * The most arguments a call may pass; unbounded with a rest parameter.
   */
  public static int getMaxArgumentCount(@NotNull List<? extends JSParameterTypeDecorator> parameters) {
    for (JSParameterTypeDecorator parameter : parameters) {
      // Integer.MAX_VALUE stands for no bound; adding to it would overflow.
      if (parameter.isRest()) return Integer.MAX_VALUE;
    }
    return parameters.size();
  }

  /**
   * The type decorators of the parameters with the generic arguments of the substitutor put in.
   */
  @NotNull
  public static List<JSParameterTypeDecorator> getTypeDecoratorsWithAppliedGenerics(@NotNull JSParameterItem[] parameters,
                                                                                  @Nullable JSTypeSubstitutor substitutor) {
    List<JSParameterTypeDecorator> result = new ArrayList<>(parameters.length);
    // With no substitutor, or an empty one, the decorators are given as they are.
    boolean apply = substitutor != null && !substitutor.isEmpty();
    for (JSParameterItem parameter : parameters) {
      JSParameterTypeDecorator decorator = parameter.getTypeDecorator();
      result.add(apply ? decorator.copyTypeHierarchy(type -> JSTypeUtils.applyGenericArguments(type, substitutor)) : decorator);
    }
    return result;
  }

  /**
   * The first signature of the list with the same kind (call or construct) and the same parameter
   * types as the given one.
   *
   * @param checkReturnType whether the return types must be the same too
   * @param checkOptionality whether optional and rest parameters must be at the same places
   */
  @Nullable
  public static JSRecordType.CallSignature findMatchedSignature(@NotNull List<? extends JSRecordType.CallSignature> signatures,
                                                                @NotNull JSRecordType.CallSignature signature,
                                                                boolean checkReturnType,
                                                                boolean checkOptionality) {
    JSFunctionType type = signature.getFunctionType();
    for (JSRecordType.CallSignature candidate : signatures) {
      // Call and construct signatures never match each other.
      if (candidate.hasNew() != signature.hasNew()) continue;
      JSFunctionType candidateType = candidate.getFunctionType();
      // && binds tighter than ||, so the same function type object matches without comparing
      // parameters or return types.
      if (candidateType == type || hasSameParameters(candidateType, type, checkOptionality) &&
                                   (!checkReturnType || areEquivalent(candidateType.getReturnType(), type.getReturnType()))) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * For a signature of the row {@code index} of the table, the signatures of every row that can
   * be merged with it into a signature of the union type: one per row, of the same kind and with
   * argument counts that fit both. The result starts with the signature itself; it is empty when
   * some row has no such signature, because then the union cannot be called that way.
   */
  @NotNull
  public static List<JSRecordType.CallSignature> findMatchingSignatures(@NotNull List<? extends List<JSRecordType.CallSignature>> signatureTable,
                                                                       @NotNull JSRecordType.CallSignature signature,
                                                                       int index) {
    List<JSRecordType.CallSignature> result = new ArrayList<>();
    // The signature itself is always first, and the others follow in table order with row index
    // skipped, so positions in the result are not row indexes.
    result.add(signature);
    List<JSParameterTypeDecorator> parameters = signature.getFunctionType().getParameters();
    int min = getMinArgumentCount(parameters);
    int max = getMaxArgumentCount(parameters);
    for (int i = 0; i < signatureTable.size(); i++) {
      if (i == index) continue;
      // A signature with the same parameters, optionality included, is preferred; return types do
      // not matter here.
      JSRecordType.CallSignature match = findMatchedSignature(signatureTable.get(i), signature, false, true);
      if (match == null) {
        for (JSRecordType.CallSignature candidate : signatureTable.get(i)) {
          if (candidate.hasNew() != signature.hasNew()) continue;
          List<JSParameterTypeDecorator> candidateParameters = candidate.getFunctionType().getParameters();
          // Otherwise the first signature of the same kind whose argument count range overlaps is
          // taken. For 1..2 and 2..unbounded, max(1, 2) = 2 <= min(2, unbounded) = 2, so it fits.
          if (Math.max(min, getMinArgumentCount(candidateParameters)) <= Math.min(max, getMaxArgumentCount(candidateParameters))) {
            match = candidate;
            break;
          }
        }
      }
      // One row without a match empties the whole result, not just that row.
      if (match == null) return Collections.emptyList();
      result.add(match);
    }
    return result;
  }

  /**
   * For a type that an argument got from the overloads of its call (a callback whose parameters
   * take their types from whichever overload is chosen), the type under the given overload.
   */
  @Nullable
  public static JSType mapContextualTypeForOverload(@Nullable JSType type, @Nullable PsiElement function, @Nullable JSCallItem callItem) {
    if (type == null) return null;
    return JSTypeUtils.transformTypeHierarchySafe(type, current -> {
      // Other parts of the type are left as they are.
      if (!(current instanceof TypeScriptOverloadContextualType)) return current;
      TypeScriptOverloadContextualType contextual = (TypeScriptOverloadContextualType)current;
      // The call stored in the contextual type wins over the one passed in.
      JSCallItem call = contextual.getExpression() != null ? contextual.getExpression() : callItem;
      if (function != null) {
        for (JSTypeWithSignature candidate : contextual.getTypes()) {
          if (function.equals(candidate.getFunction())) {
            return candidate.evaluateGenerics(call, contextual.getIndex(), false);
          }
        }
      }
      // With no function given, or one that is not among the overloads, the type of all overloads
      // together is used.
      return contextual.asCompositeWithAppliedGenerics(false);
    });
  }

  /**
   * The functions the callee of a call resolves to, overloads and signatures of typed variables
   * included; an empty list when there are none.
   */
  @NotNull
  public static List<? extends JSFunctionItem> resolveFunctions(@NotNull JSCallLikeExpression callLikeExpression) {
    JSExpression methodExpression = callLikeExpression.getMethodExpression();
    if (methodExpression == null) return Collections.emptyList();
    List<JSFunctionItem> result = new ArrayList<>();
    if (methodExpression instanceof JSReferenceExpression) {
      for (JSFunctionWithSubstitutor function : collectFunctions((JSReferenceExpression)methodExpression)) {
        // A function reached through several resolve results is kept once, in the order first met.
        if (!result.contains(function.myFunctionItem)) result.add(function.myFunctionItem);
      }
    }
    else {
      // A callee that is not a reference, such as a call result, is called through the signatures
      // of its type, the construct ones for new.
      boolean isNew = callLikeExpression.isNewExpression();
      for (JSFunctionWithSubstitutor function : getSignatureFunctions(JSTypeUtils.getTypeOfElement(methodExpression), isNew ? ThreeState.YES : ThreeState.NO)) {
        result.add(function.myFunctionItem);
      }
    }
    return result;
  }

  /**
   * The overload of the functions that fits the arguments of the call, or null when none fits.
   */
  @Nullable
  public static JSFunctionItem resolveOverloads(@NotNull JSCallLikeExpression callLikeExpression,
                                                @NotNull List<? extends JSFunctionItem> functions) {
    if (functions.isEmpty()) return null;
    // A single function is taken without checking that the arguments fit.
    if (functions.size() == 1) return functions.get(0);
    return new JSTypeSignatureChooser(callLikeExpression).chooseOverloadFunction(new ArrayList<>(functions), false);
  }

  /**
   * The function (with the generic arguments known at the call) that a called reference reaches:
   * the chosen overload when there are several.
   */
  @NotNull
  public static List<JSFunctionWithSubstitutor> resolveConstructorOrCallSignature(@NotNull JSReferenceExpression referenceExpression) {
    List<JSFunctionWithSubstitutor> functions = collectFunctions(referenceExpression);
    JSCallLikeExpression call = getCallLikeExpression(referenceExpression);
    // With one function or none, or when the reference is not a callee, everything is returned
    // unfiltered.
    if (functions.size() <= 1 || call == null) return functions;
    Map<JSFunctionItem, JSFunctionWithSubstitutor> byFunction = new LinkedHashMap<>();
    for (JSFunctionWithSubstitutor function : functions) {
      // The first substitutor met for a function is kept, and the map keeps resolve order for the
      // chooser.
      byFunction.putIfAbsent(function.myFunctionItem, function);
    }
    JSFunctionItem chosen = new JSTypeSignatureChooser(call).chooseOverloadFunction(byFunction.keySet(), false);
    JSFunctionWithSubstitutor result = chosen != null ? byFunction.get(chosen) : null;
    // When no overload is chosen, all functions are returned rather than none.
    return result != null ? Collections.singletonList(result) : functions;
  }

  /**
   * The functions a TypeScript variable or field can be called as: the call signatures of its type,
   * or its construct signatures when it is the callee of a new expression.
   *
   * @param includeRawSignatures whether the signatures are wanted without a call to pick the kind
   *                             from, in which case both kinds are given
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctionForVariable(@NotNull JSVariable variable,
                                                                                         @Nullable PsiElement methodExpression,
                                                                                         @Nullable Set<PsiElement> visited,
                                                                                         boolean includeRawSignatures) {
    if (visited == null) visited = new HashSet<>();
    // A variable already in visited gives no functions; callers that pass the same set share it.
    if (!visited.add(variable)) return Collections.emptyList();
    ThreeState kind;
    if (methodExpression == null) {
      // Without a call to look at, only call signatures are given, or both kinds for raw
      // signatures.
      kind = includeRawSignatures ? ThreeState.UNSURE : ThreeState.NO;
    }
    else {
      // The expression may be the new expression itself or its callee.
      boolean isNew = methodExpression instanceof JSNewExpression || methodExpression.getParent() instanceof JSNewExpression;
      kind = isNew ? ThreeState.YES : ThreeState.NO;
    }
    return getSignatureFunctions(JSTypeUtils.getTypeOfElement(variable), kind);
  }

  /**
   * The functions that the type of the element holds, leaving out what is not callable: for
   * {@code f: (() => void) | string}, only the function.
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> getFunctionsExcludeNonFunctionsInType(@NotNull PsiElement element) {
    // NO means call signatures only, so construct signatures are left out too.
    return getSignatureFunctions(JSTypeUtils.getTypeOfElement(element), ThreeState.NO);
  }

  /**
   * The call signatures (construct signatures for YES, both for UNSURE) that an interface declares,
   * its super interfaces included.
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> getCallSignatures(@NotNull TypeScriptInterface anInterface,
                                                                       @NotNull ThreeState newSignatures) {
    List<JSFunctionWithSubstitutor> result = new ArrayList<>();
    // Each top-level call starts with its own visited set.
    collectCallSignatures(anInterface, newSignatures, new HashSet<>(), result);
    return result;
  }

  /**
   * The function an element stands for in documentation: the element itself when it is a function,
   * otherwise the function it can be called as, the overload fitting the call at the context when
   * there are several.
   */
  @Nullable
  public static JSFunctionItem resolveAnyFunction(@Nullable PsiElement element, @Nullable PsiElement contextElement) {
    if (element == null) return null;
    // A function is its own answer, whatever the context.
    if (element instanceof JSFunctionItem) return (JSFunctionItem)element;
    Collection<JSFunctionWithSubstitutor> functions = JSStubBasedPsiTreeUtil.calculatePossibleFunctions(element, contextElement, true);
    if (functions.isEmpty()) return null;
    List<JSFunctionItem> items = new ArrayList<>();
    for (JSFunctionWithSubstitutor function : functions) {
      items.add(function.myFunctionItem);
    }
    JSCallLikeExpression call = getCallLikeExpression(contextElement);
    // An overload is chosen only among several and only at a call; otherwise the first function is
    // taken.
    if (call != null && items.size() > 1) {
      JSFunctionItem chosen = resolveOverloads(call, items);
      // When the chooser finds none, the first function is still given.
      if (chosen != null) return chosen;
    }
    return items.get(0);
  }

  /**
   * The overload declaration of an implementation that accepts arguments of the given types; an
   * invalid result (argument types mismatch) when none does.
   */
  @NotNull
  public static JSResolveResult getOverloadSignatureForImplementation(@NotNull PsiElement implementation,
                                                                      @NotNull List<? extends JSType> argumentTypes) {
    // Anything other than a TypeScript function stands for itself, as a valid result.
    if (!(implementation instanceof TypeScriptFunction)) return new JSResolveResult(implementation);
    List<TypeScriptFunction> overloads = ((TypeScriptFunction)implementation).getOverloadDeclarations();
    // An implementation without overload declarations stands for itself.
    if (overloads.isEmpty()) return new JSResolveResult(implementation);
    JSTypeSignatureChooser chooser = new JSTypeSignatureChooser(implementation, new ArrayList<>(argumentTypes), null, JSTypeDeclaration.EMPTY_ARRAY);
    JSFunctionItem chosen = chooser.chooseOverloadFunction(new ArrayList<>(overloads), true);
    // When no overload fits, the result still points at the implementation but is marked as an
    // argument type mismatch.
    return chosen != null
           ? new JSResolveResult(chosen)
           : new JSResolveResult(implementation, null, JSResolveResult.ARGUMENT_TYPES_MISMATCH);
  }

  @NotNull
  private static List<JSFunctionWithSubstitutor> collectFunctions(@NotNull JSReferenceExpression reference) {
    List<JSFunctionWithSubstitutor> result = new ArrayList<>();
    for (ResolveResult resolveResult : reference.multiResolve(false)) {
      PsiElement element = resolveResult.getElement();
      // Results that did not resolve to an element are skipped.
      if (element == null) continue;
      // Several results can give the same function; the callers above drop the duplicates.
      result.addAll(JSStubBasedPsiTreeUtil.calculatePossibleFunctions(element, reference, false));
    }
    return result;
  }

  @NotNull
  private static List<JSFunctionWithSubstitutor> getSignatureFunctions(@Nullable JSType type, @NotNull ThreeState newSignatures) {
    if (type == null) return Collections.emptyList();
    JSRecordType recordType = type.asRecordType();
    List<JSFunctionWithSubstitutor> result = new ArrayList<>();
    for (JSRecordType.CallSignature signature : recordType.getCallSignatures()) {
      // Signatures of the wrong kind are dropped here, before looking for their function.
      if (!acceptsKind(signature, newSignatures)) continue;
      // A TypeScript call signature is a function item itself; other signatures go by the source
      // function of their type, and those without one are dropped.
      JSFunctionItem function = signature instanceof TypeScriptCallSignature
                                ? (TypeScriptCallSignature)signature
                                : signature.getFunctionType().getSourceFunctionItem();
      if (function != null) {
        // No generic arguments are known here, so the substitutor is empty.
        result.add(new JSFunctionWithSubstitutor(function, JSTypeSubstitutor.EMPTY));
      }
    }
    return result;
  }

  private static void collectCallSignatures(@NotNull JSClass aClass,
                                            @NotNull ThreeState newSignatures,
                                            @NotNull Set<JSClass> visited,
                                            @NotNull List<JSFunctionWithSubstitutor> result) {
    // Each interface is walked once, so an interface reached through two supers gives its
    // signatures once.
    if (!visited.add(aClass)) return;
    // Only interfaces add signatures of their own; a class is walked only for its supers.
    if (aClass instanceof TypeScriptInterface) {
      TypeScriptObjectType body = ((TypeScriptInterface)aClass).getBody();
      if (body != null) {
        for (TypeScriptTypeMember member : body.getTypeMembers()) {
          if (member instanceof TypeScriptCallSignature && acceptsKind((TypeScriptCallSignature)member, newSignatures)) {
            result.add(new JSFunctionWithSubstitutor((TypeScriptCallSignature)member, JSTypeSubstitutor.EMPTY));
          }
        }
      }
    }
    // Own signatures come before those of the supers, depth first in the order of getSuperClasses.
    for (JSClass superClass : aClass.getSuperClasses()) {
      collectCallSignatures(superClass, newSignatures, visited, result);
    }
  }

  private static boolean acceptsKind(@NotNull JSRecordType.CallSignature signature, @NotNull ThreeState newSignatures) {
    // UNSURE takes both kinds, YES only construct signatures, NO only call signatures.
    return newSignatures == ThreeState.UNSURE || signature.hasNew() == (newSignatures == ThreeState.YES);
  }

  private static boolean hasSameParameters(@NotNull JSFunctionType first, @NotNull JSFunctionType second, boolean checkOptionality) {
    List<JSParameterTypeDecorator> firstParameters = first.getParameters();
    List<JSParameterTypeDecorator> secondParameters = second.getParameters();
    // Lists of different lengths never match, even when the extra parameters are optional.
    if (firstParameters.size() != secondParameters.size()) return false;
    for (int i = 0; i < firstParameters.size(); i++) {
      JSParameterTypeDecorator firstParameter = firstParameters.get(i);
      JSParameterTypeDecorator secondParameter = secondParameters.get(i);
      if (checkOptionality &&
          (firstParameter.isOptional() != secondParameter.isOptional() || firstParameter.isRest() != secondParameter.isRest())) {
        return false;
      }
      // Only the simple types of the parameters are compared.
      if (!areEquivalent(firstParameter.getSimpleType(), secondParameter.getSimpleType())) return false;
    }
    return true;
  }

  private static boolean areEquivalent(@Nullable JSType first, @Nullable JSType second) {
    // Two missing types are equal; one missing type never equals a present one.
    if (first == null || second == null) return first == second;
    return first.isEquivalentTo(second, null, false);
  }
}
