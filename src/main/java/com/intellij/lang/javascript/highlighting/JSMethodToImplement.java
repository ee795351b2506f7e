/*
 * Records a snapshot of a JavaScript or TypeScript member that a class may need to implement. The
 * snapshot covers whether the member acts as a function, its accessor, generator and async flags,
 * a parenthesised parameter text, its return or value type, its name, and a smart pointer back to
 * the PSI element. When the member's own type is a function type, parameters get generated names
 * such as p0 and p1; otherwise the declared parameter names are used. MethodKey pairs the name
 * with the getter and setter flags, so a getter and a setter with the same name stay distinct
 * keys.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMethodToImplement {
  private final boolean myIsAbstractMethod;
  private final boolean myIsGetAccessor;
  private final boolean myIsSetAccessor;
  private final boolean myIsGenerator;
  private final boolean myIsAsync;
  private final boolean myIsFunction;
  private final String myBaseClassName;
  private final String myParameterList;
  private final JSType myReturnType;
  private final String myName;
  private final MethodKey myKey;

  /**
   * Holds a smart pointer so the element can be fetched again after PSI edits; getElement can
   * return null once the element is gone.
   */
  private final SmartPsiElementPointer<JSPsiElementBase> myElementPointer;

  public boolean isAbstractMethod() {
    return myIsAbstractMethod;
  }

  public String getBaseClassName() {
    return myBaseClassName;
  }

  public String getParameterList() {
    return myParameterList;
  }

  public JSType getReturnType() {
    return myReturnType;
  }

  public String getName() {
    return myName;
  }

  public MethodKey getKey() {
    return myKey;
  }

  public JSPsiElementBase getElement() {
    return myElementPointer.getElement();
  }

  public boolean isGetAccessor() {
    return myIsGetAccessor;
  }

  public boolean isSetAccessor() {
    return myIsSetAccessor;
  }

  public boolean isGenerator() {
    return myIsGenerator;
  }

  public boolean isAsync() {
    return myIsAsync;
  }

  public boolean isFunction() {
    return myIsFunction;
  }

  /**
   * Function items skip the type lookup, so memberType is null for them, and their parameter text
   * and return type come from the declared function item.
   */
  public JSMethodToImplement(JSPsiElementBase member, boolean isAbstractMethod, final String baseClassName) {
    final JSType memberType = member instanceof JSFunctionItem ? null : getMemberType(member);
    // A member counts as a function when it is a function item, a definition expression, or a
    // property whose own type is a function type, such as a field holding a callback.
    myIsFunction =
      member instanceof JSFunctionItem || member instanceof JSDefinitionExpression || memberType instanceof JSFunctionTypeImpl;
    myIsAbstractMethod = isAbstractMethod;
    myBaseClassName = baseClassName;
    // Chooses the parameter text in this order: generated names for a function type, declared
    // names for any other function, and null for a non-function.
    myParameterList = memberType instanceof JSFunctionTypeImpl
                      ? buildParameterList((JSFunctionTypeImpl)memberType)
                      : myIsFunction
                        ? buildParameterList(member)
                        : null;
    // getMemberTypeOrReturnType reads myIsFunction, so this line must stay after the assignment
    // that sets it.
    myReturnType = memberType instanceof JSFunctionTypeImpl ? ((JSFunctionTypeImpl)memberType).getReturnType() : getMemberTypeOrReturnType(member);
    myName = member.getName();
    myElementPointer = SmartPointerManager.createPointer(member);
    // Both accessor checks also require a JSFunctionItem, so function-typed properties and
    // definition expressions are never marked as accessors.
    myIsGetAccessor = myIsFunction && isGetAccessor(member);
    myIsSetAccessor = myIsFunction && isSetAccessor(member);
    myIsGenerator = member instanceof JSFunction && ((JSFunction)member).isGenerator();
    myIsAsync = member instanceof JSFunction && JSPsiImplUtils.hasModifier((JSFunction)member, JSAttributeList.ModifierType.ASYNC);
    myKey = MethodKey.create(member);
  }

  /**
   * For a function, only a JSFunctionItem yields a return type, so a definition expression gets
   * null here.
   */
  @Nullable
  private JSType getMemberTypeOrReturnType(JSPsiElementBase member) {
    if (myIsFunction) {
      return getReturnType(member);
    }
    else {
      return getMemberType(member);
    }
  }

  /**
   * When the member carries no type information, falls back to the any type, passing whether the
   * member is in TypeScript.
   */
  private static JSType getMemberType(JSPsiElementBase member) {
    return member instanceof JSTypeInfoOwner
           ? ((JSTypeInfoOwner)member).getJSType()
           : JSAnyType.get(member, DialectDetector.isTypeScript(member));
  }

  public static boolean isSetAccessor(JSElement member) {
    return member instanceof JSFunctionItem && ((JSFunctionItem)member).isSetProperty();
  }

  public static boolean isGetAccessor(JSElement member) {
    return member instanceof JSFunctionItem && ((JSFunctionItem)member).isGetProperty();
  }

  /**
   * Names come from position, not from the declaration: a normal parameter followed by a rest
   * parameter gives "(p0, ...p1)", and no parameters give "()". The counter lives in a Ref because
   * the lambda cannot reassign a local variable.
   */
  private static String buildParameterList(@NotNull JSFunctionTypeImpl functionType) {
    StringBuilder builder = new StringBuilder("(");
    final Ref<Integer> counter = Ref.create(0);
    builder.append(
      functionType.getParameters().stream().map((p) -> {
        String name = "p" + counter.get();
        counter.set(counter.get() + 1);
        return (p.isRest() ? "..." : "") + name;
      }).reduce((p1, p2) -> p1 + ", " + p2).orElse("")
    );
    builder.append(")");
    return builder.toString();
  }

  /**
   * Uses the declared names, for example "(a, ...rest)". If no function item can be found for the
   * member, the result is "()".
   */
  private static String buildParameterList(JSPsiElementBase member) {
    JSFunctionItem function = JSPsiImplUtils.getPossibleFunctionItem(member);

    StringBuilder builder = new StringBuilder("(");
    if (function != null) {
      builder.append(
        Arrays.stream(function.getParameters()).map(p -> (p.isRest() ? "..." : "") + p.getName()).reduce((p1, p2) -> p1 + ", " + p2)
          .orElse("")
      );
    }

    builder.append(")");
    return builder.toString();
  }

  @Nullable
  private static JSType getReturnType(JSPsiElementBase member) {
    return member instanceof JSFunctionItem ? ((JSFunctionItem)member).getReturnType() : null;
  }

  /**
   * Value key for matching members by name and accessor kind. equals and hashCode cover all three
   * fields, and both accept a null name through Objects.
   */
  public static class MethodKey {
    String name;
    boolean isGetter;
    boolean isSetter;

    public String getName() {
      return name;
    }

    public static MethodKey create(JSElement element) {
      return new MethodKey(element.getName(), isGetAccessor(element), isSetAccessor(element));
    }

    private MethodKey(String name, boolean isGetter, boolean isSetter) {
      this.name = name;
      this.isGetter = isGetter;
      this.isSetter = isSetter;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MethodKey key = (MethodKey)o;
      return isGetter == key.isGetter &&
             isSetter == key.isSetter &&
             Objects.equals(name, key.name);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, isGetter, isSetter);
    }

    /**
     * Shows only the name, so a getter key and a setter key for x both print as x.
     */
    public String toString() {
      return name;
    }
  }
}
