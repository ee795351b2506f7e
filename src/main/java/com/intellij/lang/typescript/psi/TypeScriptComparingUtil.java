package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells whether two declarations, e.g. of a .d.ts file and of the code it declares, declare the
 * same thing. Types are compared by their text, and a side without a known type matches any type.
 */
public final class TypeScriptComparingUtil {
  private TypeScriptComparingUtil() {
  }

  /**
   * Functions match if they are of the same kind and have parameters of the same number, kinds and
   * types, and the same return type.
   */
  public static boolean areFunctionsSimilar(@NotNull JSFunction original, @NotNull JSFunction candidate) {
    // Different kinds never match, whatever their parameters and return types.
    if (original.getKind() != candidate.getKind()) return false;
    final JSParameterListElement[] originalParameters = original.getParameters();
    final JSParameterListElement[] candidateParameters = candidate.getParameters();
    // Parameters are compared by position, so equal counts are needed first.
    if (originalParameters.length != candidateParameters.length) return false;
    for (int i = 0; i < originalParameters.length; i++) {
      final JSParameterListElement originalParameter = originalParameters[i];
      final JSParameterListElement candidateParameter = candidateParameters[i];
      // A rest parameter only matches a rest parameter, even when neither has a known type and the
      // type check below would pass.
      if (originalParameter.isRest() != candidateParameter.isRest()) return false;
      if (!areTypesSimilar(originalParameter.getJSType(), candidateParameter.getJSType())) return false;
    }
    return areTypesSimilar(original.getReturnType(), candidate.getReturnType());
  }

  /**
   * Variables match if their types match.
   */
  public static boolean areVariablesSimilar(@NotNull JSFieldVariable original, @NotNull JSFieldVariable candidate) {
    return areTypesSimilar(original.getJSType(), candidate.getJSType());
  }

  /**
   * A type that says nothing about the value: none, any or an unknown type.
   */
  public static boolean skipType(@Nullable JSType type) {
    // Such a type passes every comparison in areTypesSimilar.
    return type == null || type instanceof JSAnyType;
  }

  /**
   * Equality is by printed code text, so two types written differently may not match even if they
   * mean the same.
   */
  public static boolean areTypeTextEqual(@NotNull JSType type, @NotNull JSType candidateType) {
    return type.getTypeText(JSType.TypeTextFormat.CODE).equals(candidateType.getTypeText(JSType.TypeTextFormat.CODE));
  }

  private static boolean areTypesSimilar(@Nullable JSType type, @Nullable JSType candidateType) {
    // If either side says nothing the pair matches, so an untyped declaration matches any typed
    // one and the other way round.
    if (skipType(type) || skipType(candidateType)) return true;
    return areTypeTextEqual(type, candidateType);
  }
}
