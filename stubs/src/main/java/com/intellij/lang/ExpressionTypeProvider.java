// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Gives the type of expressions for the "type info" action ({@code codeInsight.typeInfo}).
 */
public abstract class ExpressionTypeProvider<T extends PsiElement> {
  @NotNull
  public abstract String getInformationHint(@NotNull T element);

  @NotNull
  public abstract String getErrorHint();

  @NotNull
  public abstract List<T> getExpressionsAt(@NotNull PsiElement elementAt);
}
