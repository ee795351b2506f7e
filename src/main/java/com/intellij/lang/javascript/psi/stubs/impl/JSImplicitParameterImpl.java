/*
 * Adapts a stored parameter structure to JSParameterItem, so an implicit function's parameter can
 * be used like a real one. Name, optional and rest are answered straight from the structure. The
 * type decorator is built on the first request by parsing the stored type text against the
 * provider element, and is then cached in a volatile field.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parameter of an implicit function; its type is parsed from the stored text in the context of
 * the element that provides the function.
 */
public class JSImplicitParameterImpl implements JSParameterItem {
  @NotNull private final JSImplicitParameterStructure myStructure;
  @Nullable private final PsiElement myProvider;
  /**
   * The field is volatile, so a decorator built on one thread is seen fully built by the others.
   * Two threads racing can each build one; the last write wins and each caller still returns its
   * own non-null result.
   */
  @Nullable private volatile JSParameterTypeDecorator myTypeDecorator;

  public JSImplicitParameterImpl(@NotNull JSImplicitParameterStructure structure, @Nullable PsiElement provider) {
    myStructure = structure;
    myProvider = provider;
  }

  @NotNull
  @Override
  public String getName() {
    return myStructure.getName();
  }

  @Override
  public boolean isOptional() {
    return myStructure.isOptional();
  }

  @Override
  public boolean isRest() {
    return myStructure.isRest();
  }

  @NotNull
  @Override
  public JSParameterTypeDecorator getTypeDecorator() {
    // The volatile field is read once into a local, so the null check and the return both use the
    // same value.
    JSParameterTypeDecorator decorator = myTypeDecorator;
    if (decorator == null) {
      final String typeString = myStructure.getTypeString();
      // With no type text the type stays null, but a decorator is still built so that name,
      // optional, rest and the declared mark remain available.
      final JSType type = typeString != null
                          ? JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(myProvider, myStructure.isExplicitlyDeclared()))
                          : null;
      decorator = new JSParameterTypeDecoratorImpl(getName(), type, isOptional(), isRest(), myStructure.isExplicitlyDeclared());
      myTypeDecorator = decorator;
    }
    return decorator;
  }
}
