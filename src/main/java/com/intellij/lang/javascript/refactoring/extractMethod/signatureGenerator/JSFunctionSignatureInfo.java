/*
 * Holds the mutable description of a function to be generated, which the signature generators read
 * back to build its text. The name is fixed at construction; everything else is set afterwards,
 * with defaults of GLOBAL scope, PUBLIC access, not static, no anchor and no return type.
 * Parameters are kept as ordered name and type pairs in which the type may be null.
 */
package com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.util.Couple;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionSignatureInfo {
  /**
   * Marks a parameter as a rest parameter when used as its type; the generators compare it with
   * ==, so a string with equal text built at runtime is not recognised.
   */
  public static final String VAR_ARG_TYPE = "$varArgs$";
  /**
   * Kept in insertion order with no duplicate check; getParameters hands out this very list, so
   * changes made through it affect later signatures.
   */
  private final @NotNull List<Couple<String>> myParameters;
  private boolean isAsync;
  private boolean isAbstract;
  private boolean isGetter;
  private boolean isSetter;
  private boolean isGenerator;
  private final @NotNull String myFunctionName;
  private @Nullable String myReturnType;
  private boolean myIsFunctionExpression;
  /**
   * Appended verbatim after the function name by the TypeScript generator when non-null; the base
   * and ECMAScript 4 generators ignore it.
   */
  private String myTypeParameterList;

  public @NotNull JSAttributeList.AccessType getAccessType() {
    return myAccessType;
  }

  public void setAccessType(@NotNull JSAttributeList.AccessType accessType) {
    myAccessType = accessType;
  }

  public boolean isAsync() {
    return isAsync;
  }

  public void setAsync(boolean async) {
    isAsync = async;
  }

  public boolean isAbstract() {
    return isAbstract;
  }

  public void setAbstract(boolean anAbstract) {
    isAbstract = anAbstract;
  }

  /**
   * Getter and setter may both be set; the generators then write only get.
   */
  public void setIsGetter(boolean getter) {
    isGetter = getter;
  }

  public boolean isGetter() {
    return isGetter;
  }

  public boolean isGenerator() {
    return isGenerator;
  }

  public void setIsSetter(boolean setter) {
    isSetter = setter;
  }

  public void setIsGenerator(boolean setter) {
    isGenerator = setter;
  }

  public boolean isSetter() {
    return isSetter;
  }

  /**
   * Selects how the name is introduced: CLASS and JS_OBJECT drop the function keyword in the base
   * generator, and CLASS enables visibility keywords in the ECMAScript 4 and TypeScript
   * generators.
   */
  public enum Scope {
    GLOBAL, CLASS, JS_OBJECT
  }

  public boolean isStatic() {
    return myIsStatic;
  }

  public void setStatic(boolean anStatic) {
    myIsStatic = anStatic;
  }

  public @Nullable String getFunctionAnchor() {
    return myFunctionAnchor;
  }

  public void setFunctionAnchor(@Nullable String functionAnchor) {
    myFunctionAnchor = functionAnchor;
  }

  public @NotNull Scope getScope() {
    return myScope;
  }

  public void setScope(@NotNull Scope scope) {
    myScope = scope;
  }

  private @NotNull Scope myScope = Scope.GLOBAL;
  private boolean myIsStatic = false;
  private @NotNull JSAttributeList.AccessType myAccessType = JSAttributeList.AccessType.PUBLIC;
  private @Nullable String myFunctionAnchor;

  public JSFunctionSignatureInfo(@NotNull String name) {
    myParameters = new ArrayList<>();
    myFunctionName = name;
  }

  public void setFunctionExpression(boolean isFunctionalExpression) {
    myIsFunctionExpression = isFunctionalExpression;
  }

  public void setReturnType(@Nullable String returnType) {
    myReturnType = returnType;
  }

  public boolean isFunctionExpression() {
    return myIsFunctionExpression;
  }

  public @NotNull String getFunctionName() {
    return myFunctionName;
  }

  public void addParameter(@NotNull Couple<String> parameterAndType) {
    myParameters.add(parameterAndType);
  }

  public void addParameterAndType(@NotNull String parameterName, @Nullable String parameterType) {
    myParameters.add(Couple.of(parameterName, parameterType));
  }

  /**
   * Inserts at index 0, so this parameter comes first in the generated list.
   */
  public void addParameterAndTypeToStart(@NotNull String parameterName, @Nullable String parameterType) {
    myParameters.add(0, Couple.of(parameterName, parameterType));
  }

  public @NotNull List<Couple<String>> getParameters() {
    return myParameters;
  }

  public @Nullable String getReturnType() {
    return myReturnType;
  }

  public String getMyTypeParameterList() {
    return myTypeParameterList;
  }

  public void setTypeParameterList(String typeParameterList) {
    myTypeParameterList = typeParameterList;
  }
}
