// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.testIntegration;

import com.intellij.psi.PsiElement;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TestFinder {
  @Nullable
  PsiElement findSourceElement(@NotNull PsiElement from);

  @NotNull
  Collection<PsiElement> findTestsForClass(@NotNull PsiElement element);

  @NotNull
  Collection<PsiElement> findClassesForTest(@NotNull PsiElement element);

  boolean isTest(@NotNull PsiElement element);
}
