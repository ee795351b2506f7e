package com.intellij.psi.css.impl;

import com.intellij.psi.css.CssSupportsCondition;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A condition of @supports, or an and/or list of them.
 */
public class CssSupportsConditionImpl extends CssElementImpl implements CssSupportsCondition {
  /**
   * The element type comes from the caller, so one class serves single conditions and their and/or
   * lists.
   */
  CssSupportsConditionImpl(@NotNull IElementType type) {
    super(type);
  }
}
