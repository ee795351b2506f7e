/*
 * Describes a decorator node of the syntax tree that can be built from a stub and supplies
 * implicit elements, with its expression, its name and the element it decorates.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A decorator: @name(arguments).
 */
public interface ES6Decorator extends JSElement, JSImplicitElementProvider, StubBasedPsiElement<ES6DecoratorStub> {
  ES6Decorator[] EMPTY_ARRAY = new ES6Decorator[0];
  /**
   * A count of zero returns the shared EMPTY_ARRAY, so empty results do not allocate; any other
   * count, e.g. 2, gets a new array of that length.
   */
  ArrayFactory<ES6Decorator> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new ES6Decorator[count];

  @Nullable
  JSExpression getExpression();

  @Nullable
  String getDecoratorName();

  /**
   * The element the decorator applies to: a class, a member or a parameter.
   */
  @NotNull
  PsiElement getOwner();
}
