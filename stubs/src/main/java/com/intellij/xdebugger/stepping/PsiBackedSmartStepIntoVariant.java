// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.stepping;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * A step-into variant for a PSI element (the called function), named after it.
 */
public abstract class PsiBackedSmartStepIntoVariant<T extends PsiElement> extends XSmartStepIntoVariant {
  private final T myElement;

  protected PsiBackedSmartStepIntoVariant(@NotNull T element) {
    myElement = element;
  }

  @NotNull
  public T getElement() {
    return myElement;
  }

  @Override
  public String getText() {
    String name = myElement instanceof PsiNamedElement ? ((PsiNamedElement)myElement).getName() : null;
    return name != null ? name : myElement.getText();
  }
}
