/*
 * Wraps one function for the Change Signature dialog and works out from its dialect which parts of
 * the signature may be edited. The parameter list, the constructor flag and the dialect are
 * captured once in the constructor. The name, visibility and return type are read from the
 * function on each call. A null dialect turns off types, initializers, optional parameters and
 * visibility changes, and leaves public as the only visibility.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.changeSignature.MethodDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function as the Change Signature dialog sees it: its parameters and which parts of the
 * signature its dialect lets change. Visibilities are the names of {@link JSAttributeList.AccessType}.
 */
public class JSMethodDescriptor implements MethodDescriptor<JSParameterInfo, String> {
  private final JSFunction myMethod;
  /**
   * Set by forceConstructor even for a function not declared as a constructor; it blocks renaming
   * and the return type and keeps ActionScript visibility to public alone.
   */
  private final boolean myIsConstructor;
  private final List<JSParameterInfo> myParameters;
  @Nullable private final DialectOptionHolder myDialect;

  public JSMethodDescriptor(@NotNull JSFunction method, boolean forceConstructor) {
    myMethod = method;
    myIsConstructor = forceConstructor || method.isConstructor();
    myParameters = getParameters(method);
    // Null when no dialect is found for the function; every dialect check below then answers
    // false.
    myDialect = DialectDetector.dialectOfElement(method);
  }

  /**
   * The parameters of the function as they are, each with its current index.
   */
  @NotNull
  public static List<JSParameterInfo> getParameters(@NotNull JSFunction function) {
    JSParameterListElement[] parameters = function.getParameters();
    List<JSParameterInfo> result = new ArrayList<>(parameters.length);
    for (int i = 0; i < parameters.length; i++) {
      // Each info gets its position in the current list, e.g. 0, 1 and 2 for "(a, b, c)"; rows
      // added in the table get -1 instead.
      result.add(JSParameterInfo.build(parameters[i], i));
    }
    return result;
  }

  @Override
  public String getName() {
    // An anonymous function expression has no name and yields "" rather than null.
    return StringUtil.notNullize(myMethod.getName());
  }

  @NotNull
  @Override
  public List<JSParameterInfo> getParameters() {
    return myParameters;
  }

  @Override
  public int getParametersCount() {
    return myParameters.size();
  }

  @Override
  public String getVisibility() {
    JSAttributeList attributeList = myMethod.getAttributeList();
    // A function without an attribute list counts as public, giving "PUBLIC"; otherwise the enum
    // name of its declared access is returned.
    JSAttributeList.AccessType accessType = attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PUBLIC;
    return accessType.name();
  }

  @Override
  public JSFunction getMethod() {
    return myMethod;
  }

  /**
   * Only class members of dialects with access modifiers have a visibility to change.
   */
  @Override
  public boolean canChangeVisibility() {
    // E.g. a TypeScript or ActionScript class method may change visibility, but a function
    // expression or a top-level function in those dialects may not.
    if (myDialect == null || !(myDialect.isECMA4 || myDialect.isTypeScript)) return false;
    return !(myMethod instanceof JSFunctionExpression) && JSUtils.getMemberContainingClass(myMethod) != null;
  }

  @Override
  public boolean canChangeParameters() {
    return true;
  }

  @Override
  public boolean canChangeName() {
    return !myIsConstructor;
  }

  @NotNull
  @Override
  public ReadWriteOption canChangeReturnType() {
    // The return type is hidden when the dialect lacks the TYPES feature or there is no dialect,
    // and also for constructors and setters.
    if (!canHaveType() || myIsConstructor || myMethod.isSetProperty()) return ReadWriteOption.None;
    return ReadWriteOption.ReadWrite;
  }

  public boolean isConstructor() {
    return myIsConstructor;
  }

  public boolean canHaveType() {
    return myDialect != null && myDialect.hasFeature(JSLanguageFeature.TYPES);
  }

  /**
   * TypeScript marks parameters optional with "?".
   */
  public boolean canHaveOptional() {
    return isTypeScript();
  }

  /**
   * Whether parameters may have default values.
   */
  public boolean canHaveInitializers() {
    // Plain JavaScript without the ECMA6 flag answers false, and so does a null dialect.
    return myDialect != null && (myDialect.isECMA4 || myDialect.isECMA6 || myDialect.isTypeScript);
  }

  /**
   * Types written in the dialog must resolve, as ActionScript needs them imported.
   */
  public boolean resolveTypes() {
    return isActionScript();
  }

  public boolean isActionScript() {
    return myDialect != null && myDialect.isECMA4;
  }

  public boolean isTypeScript() {
    return myDialect != null && myDialect.isTypeScript;
  }

  @Nullable
  public DialectOptionHolder dialect() {
    return myDialect;
  }

  @Nullable
  public JSLanguageDialect getFileLanguage() {
    return DialectDetector.languageDialectOfElement(myMethod);
  }

  @NotNull
  public String getReturnType() {
    return StringUtil.notNullize(myMethod.getReturnTypeString());
  }

  @NotNull
  public List<JSAttributeList.AccessType> getPossibleVisibility() {
    // ActionScript adds package-local to the TypeScript choices; any other dialect, or none,
    // offers public alone.
    if (isActionScript()) {
      if (myIsConstructor) return Collections.singletonList(JSAttributeList.AccessType.PUBLIC);
      return Arrays.asList(JSAttributeList.AccessType.PUBLIC, JSAttributeList.AccessType.PROTECTED,
                           JSAttributeList.AccessType.PRIVATE, JSAttributeList.AccessType.PACKAGE_LOCAL);
    }
    if (isTypeScript()) {
      return Arrays.asList(JSAttributeList.AccessType.PUBLIC, JSAttributeList.AccessType.PROTECTED, JSAttributeList.AccessType.PRIVATE);
    }
    return Collections.singletonList(JSAttributeList.AccessType.PUBLIC);
  }

  /**
   * How the declaration starts up to the name: "function f" for a plain function, "get f" or
   * "set f" for accessors, just the name for class methods and constructors of TypeScript.
   */
  @NotNull
  public String getFunctionNameWithKeyword(@NotNull String name) {
    // Accessors are checked before class membership, so a class getter "x" still gives "get x".
    if (myMethod.isGetProperty()) return "get " + name;
    if (myMethod.isSetProperty()) return "set " + name;
    boolean classMember = JSUtils.getMemberContainingClass(myMethod) != null;
    // Inside an ActionScript class the method keeps the keyword, e.g. "function foo"; so does a
    // function outside any class.
    if (classMember && !isActionScript()) {
      return myIsConstructor && isTypeScript() ? "constructor" : name;
    }
    // A nameless function, e.g. an anonymous expression, gives just "function".
    return name.isEmpty() ? "function" : "function " + name;
  }
}
