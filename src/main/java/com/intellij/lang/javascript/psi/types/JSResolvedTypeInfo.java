/*
 * Describes a resolved type: what kind of declaration it is (enum, enum with literal values, enum
 * literal, interface, local, abstract), the type it aliases, its resolved text, the declarations
 * behind it, filtered by class or not, and its enum constant value.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSResolvedTypeInfo {

  boolean isEnum();

  boolean isEnumWithLiteralValues();

  boolean isEnumLiteral();

  boolean isInterface();

  boolean isLocal();

  boolean isAbstract();

  @Nullable JSType getAliasedType();

  @NotNull String getResolvedTypeText();

  @Deprecated
  @Nullable <T extends PsiElement> T getDeclarationOfType(@NotNull Class<T> declarationClass);

  @NotNull <T extends PsiElement> Collection<T> getDeclarationsOfType(@NotNull Class<T> declarationClass);

  @NotNull Collection<? extends PsiElement> getDeclarations();

  @NotNull
  EnumConstantValue getEnumConstValue();
}
