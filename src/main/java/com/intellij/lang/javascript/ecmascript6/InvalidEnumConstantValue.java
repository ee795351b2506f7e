/*
 * Stands for an enum constant whose value could not be computed, as a stateless singleton. Every
 * query returns null or false, so callers can chain calls without null checks.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.psi.PsiElement;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvalidEnumConstantValue implements EnumConstantValue  {
  private InvalidEnumConstantValue() {
  }

  public static final EnumConstantValue INSTANCE = new InvalidEnumConstantValue();

  @Nullable
  @Override
  public String getStringValue() {
    return null;
  }

  @Nullable
  @Override
  public Double getNumericValue() {
    return null;
  }

  @Nullable
  @Override
  public BigInteger getBigIntValue() {
    return null;
  }

  @NotNull
  @Override
  public EnumConstantValue increaseNumericDelta(int delta) {
    // Returns itself, so a run of auto-incremented members after an invalid one all stay invalid.
    return this;
  }

  @Nullable
  @Override
  public String getSerializedString() {
    return null;
  }

  @Nullable
  @Override
  public String getAsString() {
    return null;
  }

  @Override
  public boolean isLiteral() {
    return false;
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Nullable
  @Override
  public JSType getExpandedJSType(@Nullable PsiElement source) {
    return null;
  }

  @Nullable
  @Override
  public String getDescription() {
    return null;
  }
}
