/*
 * Pairs a function item with the type substitutor that applies at one call site, and keeps the
 * pair fixed once built. Equality and the hash code use both parts, so the same function under two
 * different substitutions counts as two distinct items.
 */
package com.intellij.javascript;

import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import org.jetbrains.annotations.NotNull;

/**
 * A function (or a signature) together with the substitution of its generic parameters in the place where it is
 * called.
 */
public class JSFunctionWithSubstitutor {
  @NotNull public final JSFunctionItem myFunctionItem;
  @NotNull public final JSTypeSubstitutor myTypeSubstitutor;

  public JSFunctionWithSubstitutor(@NotNull JSFunctionItem functionItem, @NotNull JSTypeSubstitutor typeSubstitutor) {
    myFunctionItem = functionItem;
    myTypeSubstitutor = typeSubstitutor;
  }

  @NotNull
  public JSFunctionItem getFunction() {
    return myFunctionItem;
  }

  @NotNull
  public JSTypeSubstitutor getSubstitutor() {
    return myTypeSubstitutor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JSFunctionWithSubstitutor that = (JSFunctionWithSubstitutor)o;
    return myFunctionItem.equals(that.myFunctionItem) && myTypeSubstitutor.equals(that.myTypeSubstitutor);
  }

  @Override
  public int hashCode() {
    // Combines the two hashes as 31*a+b, which matches equals because both compare the same two
    // fields.
    return 31 * myFunctionItem.hashCode() + myTypeSubstitutor.hashCode();
  }

  @Override
  public String toString() {
    return myFunctionItem + " with " + myTypeSubstitutor;
  }
}
