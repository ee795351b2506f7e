package com.intellij.lang.javascript.psi.types;

import com.intellij.psi.PsiElement;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An element (e.g. a super class) together with the values of its generic parameters as seen from
 * where it was reached, and whether it is reached on its static side.
 */
public final class JSElementWithSubstitutor<T extends PsiElement> {
  @NotNull public final T myElement;
  @NotNull public final JSTypeSubstitutor myTypeSubstitutor;
  private final boolean myStaticContext;

  public JSElementWithSubstitutor(@NotNull T element, @NotNull JSTypeSubstitutor typeSubstitutor) {
    // Defaults to the instance side.
    this(element, typeSubstitutor, false);
  }

  public JSElementWithSubstitutor(@NotNull T element, @NotNull JSTypeSubstitutor typeSubstitutor, boolean staticContext) {
    myElement = element;
    myTypeSubstitutor = typeSubstitutor;
    myStaticContext = staticContext;
  }

  public boolean isStaticContext() {
    return myStaticContext;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JSElementWithSubstitutor)) return false;
    JSElementWithSubstitutor<?> other = (JSElementWithSubstitutor<?>)o;
    // The static flag is part of equality, so one element and substitutor reached on its static
    // and its instance side are distinct keys.
    return myStaticContext == other.myStaticContext &&
           myElement.equals(other.myElement) &&
           myTypeSubstitutor.equals(other.myTypeSubstitutor);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields equals compares.
    return Objects.hash(myElement, myTypeSubstitutor, myStaticContext);
  }
}
