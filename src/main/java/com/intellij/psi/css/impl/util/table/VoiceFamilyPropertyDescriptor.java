package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssPropertyInfo;

import org.jetbrains.annotations.NotNull;

/**
 * voice-family takes any voice name besides the generic voices of its table, so every value is
 * valid.
 */
public class VoiceFamilyPropertyDescriptor extends CssPropertyDescriptorImpl {
  public VoiceFamilyPropertyDescriptor(@NotNull String propertyName, @NotNull CssPropertyInfo[] infos) {
    super(propertyName, infos);
  }

  @Override
  public boolean isValidValue(@NotNull PsiElement element) {
    // Accepts every element without consulting the property's value tree.
    return true;
  }
}
