/*
 * Holds the choices for an extract-function refactoring: the method name, the static flag, the
 * access type, optional parameter info, whether to emit a function expression, and the
 * introduction scope. Everything is fixed at construction except the name and the scope, which
 * have setters so a caller can change them before the settings are read.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultJSExtractFunctionSettings implements JSExtractFunctionSettings {
  private String name;
  private final boolean makeStatic;
  private final JSAttributeList.AccessType accessType;
  private final ParametersInfo parametersInfo;
  private final boolean makeFunExpr;

  /**
   * Mutable and visible to subclasses; makeFunctionExpression reads it on each call, so it must be
   * non-null by then.
   */
  protected JSExtractFunctionHandler.IntroductionScope introductionScope;

  public DefaultJSExtractFunctionSettings(String varName, JSExtractFunctionHandler.IntroductionScope scope) {
    // Short form: not static, not a function expression, public access, and no parameter info, so
    // getParametersInfo returns null.
    this(varName, false, false, JSAttributeList.AccessType.PUBLIC, null, scope);
  }

  public DefaultJSExtractFunctionSettings(String varName,
                                          boolean makeStatic,
                                          boolean makeFunExpr,
                                          @NotNull JSAttributeList.AccessType _accessType,
                                          @Nullable ParametersInfo parametersInfo,
                                          JSExtractFunctionHandler.IntroductionScope introductionScope) {
    name = varName;
    this.makeStatic = makeStatic;
    this.parametersInfo = parametersInfo;
    accessType = _accessType;
    this.makeFunExpr = makeFunExpr;
    this.introductionScope = introductionScope;
  }

  @Override
  public JSAttributeList.AccessType getAccessType() {
    return accessType;
  }

  @Override
  @Nullable
  public ParametersInfo getParametersInfo() {
    return parametersInfo;
  }

  @Override
  public boolean makeStatic() {
    return makeStatic;
  }

  @Override
  public boolean makeFunctionExpression() {
    // True if the caller asked for a function expression or the scope forces one; for example,
    // makeFunExpr false with a scope whose forceMakeFunExpr is true still gives true.
    return makeFunExpr || introductionScope.forceMakeFunExpr;
  }

  @Override
  public JSExtractFunctionHandler.IntroductionScope getIntroductionScope() {
    return introductionScope;
  }

  /**
   * Replacing the scope also changes what makeFunctionExpression reports, since that method reads
   * the scope's flag.
   */
  public void setIntroductionScope(JSExtractFunctionHandler.IntroductionScope introductionScope) {
    this.introductionScope = introductionScope;
  }

  @Override
  public String getMethodName() {
    return name;
  }

  public void setMethodName(String name) {
    this.name = name;
  }
}
