// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl;

import com.intellij.psi.ElementManipulator;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public abstract class CachingReference implements PsiReference {
  @NotNull
  public static <T extends PsiElement> ElementManipulator<T> getManipulator(@NotNull T currentElement) {
    ElementManipulator<T> manipulator = ElementManipulators.getManipulator(currentElement);
    if (manipulator == null) {
      throw new IllegalStateException("No manipulator for " + currentElement);
    }
    return manipulator;
  }
}
