/*
 * Holds the value an enum member computes to, in string, double or big-integer form, with text,
 * serialized and type views of it; increaseNumericDelta is declared never to return null, so
 * callers take its result.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value of a member of an enum, computed from its initializer.
 */
public interface EnumConstantValue {
  @Nullable
  String getStringValue();

  @Nullable
  Double getNumericValue();

  @Nullable
  BigInteger getBigIntValue();

  @NotNull
  EnumConstantValue increaseNumericDelta(int delta);

  @Nullable
  String getSerializedString();

  @Nullable
  String getAsString();

  boolean isLiteral();

  boolean isValid();

  @Nullable
  JSType getExpandedJSType(@Nullable PsiElement source);

  @Nullable
  String getDescription();
}
