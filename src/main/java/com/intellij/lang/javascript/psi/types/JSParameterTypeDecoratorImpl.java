/*
 * Immutable description of one function parameter: optional name, nullable type, and optional,
 * rest and explicitly-declared flags. getInferredType adds undefined handling for optional
 * parameters, while getSimpleType returns the declared type as stored. copyTypeHierarchy runs a
 * transform over the type and reuses this instance when nothing changes.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.util.Function;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParameterTypeDecoratorImpl implements JSParameterTypeDecorator {
  /**
   * Shared instance with no name, no type and every flag false.
   */
  public final static JSParameterTypeDecorator EMPTY = new JSParameterTypeDecoratorImpl(null, false, false, false);
  @Nullable
  private final JSType myType;
  private final boolean myOptional;
  private final boolean myRest;
  private final boolean myExplicitlyDeclared;

  private final String myName;

  /**
   * Keeps the name and all flags of the source decorator and swaps in only the type, which may be
   * null.
   */
  public JSParameterTypeDecoratorImpl(@NotNull JSParameterTypeDecorator toCopy, @Nullable JSType newType) {
    this(toCopy.getName(), newType, toCopy.isOptional(), toCopy.isRest(), toCopy.isExplicitlyDeclared());
  }

  public JSParameterTypeDecoratorImpl(@Nullable JSType type, boolean optional, boolean rest, boolean explicitlyDeclared) {
    this(null, type, optional, rest, explicitlyDeclared);
  }

  public JSParameterTypeDecoratorImpl(@Nullable String name, @Nullable JSType type, boolean optional, boolean rest, boolean explicitlyDeclared) {
    myName = name;
    myType = type;
    myOptional = optional;
    myRest = rest;
    myExplicitlyDeclared = explicitlyDeclared;
  }

  @Nullable
  @Override
  public String getName() {
    return myName;
  }

  @Nullable
  @Override
  public JSType getSimpleType() {
    return myType;
  }

  @Nullable
  @Override
  public JSType getInferredType() {
    final JSType type = getSimpleType();
    // Only optional parameters go through TypeScriptTypeGuard.wrapWithUndefined; required and rest
    // parameters return the simple type unchanged.
    return isOptional() ? TypeScriptTypeGuard.wrapWithUndefined(type, null) : type;
  }

  @Override
  public boolean isOptional() {
    return myOptional;
  }

  @Override
  public boolean isRest() {
    return myRest;
  }

  @NotNull
  public JSParameterTypeDecorator getTypeDecorator() {
    return this;
  }

  @Override
  public boolean isExplicitlyDeclared() {
    return myExplicitlyDeclared;
  }

  @Override
  public int resolvedHashCode() {
    // The safe resolved-hash helper is used because myType may be null. All five fields feed the
    // hash.
    return Objects.hash(JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(myType), myName, myOptional, myRest, myExplicitlyDeclared);
  }

  @NotNull
  @Override
  public JSParameterTypeDecorator copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    final JSType newType = JSTypeUtils.transformTypeHierarchySafe(myType, childTransform);
    // Reference comparison means an untouched type returns this same object, so callers can detect
    // no change by identity.
    return newType == myType ? this : new JSParameterTypeDecoratorImpl(this, newType);
  }
}
