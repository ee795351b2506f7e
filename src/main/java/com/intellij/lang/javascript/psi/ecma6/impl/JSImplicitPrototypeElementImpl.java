/*
 * Represents the implicit "prototype" member of a class as a local implicit element owned by that
 * class, always in the static context. Its type is either captured at construction or, for an
 * unnamed class, read from the class on demand. Equality and hashing use the concrete class, name,
 * owner class, provider and kind.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImplicitPrototypeElementImpl extends JSLocalImplicitElementImpl implements JSImplicitPrototypeElement {
  @NotNull private final JSClass myClazz;

  public JSImplicitPrototypeElementImpl(@NotNull JSClass clazz) {
    // A class with a null or empty name is given a null type here, so getJSType asks the class on
    // every call; a named class has its type captured once at construction.
    super("prototype", StringUtil.isEmpty(clazz.getName()) ? null : clazz.getJSType(), clazz, null);

    myClazz = clazz;
  }

  @NotNull
  @Override
  public JSClass getOwnerClass() {
    return myClazz;
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Comparing getClass means instances of different subclasses are never equal.
    if (o == null || getClass() != o.getClass()) return false;
    final JSImplicitPrototypeElementImpl that = (JSImplicitPrototypeElementImpl)o;
    // The stored type is not compared, so two elements for the same class are equal even if only
    // one captured a type.
    if (!myName.equals(that.myName)) return false;
    if (!Objects.equals(myClazz, that.myClazz)) return false;
    if (!Objects.equals(myProvider, that.myProvider)) return false;
    if (myKind != that.myKind) return false;

    return true;
  }

  @Nullable
  @Override
  public JSType getJSType() {
    // A type captured at construction wins; otherwise the owner class's current type is returned.
    if (myType != null) return myType;
    return myClazz.getJSType();
  }


  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal elements always produce equal hash
    // codes.
    return Objects.hash(getClass(), myName, myClazz, myProvider, myKind);
  }
}
