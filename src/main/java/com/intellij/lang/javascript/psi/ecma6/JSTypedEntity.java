package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * An element that stands for a type.
 */
public interface JSTypedEntity extends PsiElement {
  /**
   * May be null here; TypeScriptType narrows it to never null.
   */
  @Nullable
  JSType getJSType();
}
