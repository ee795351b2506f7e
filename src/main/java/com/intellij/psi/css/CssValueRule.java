package com.intellij.psi.css;

import com.intellij.util.Processor;
import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * An "@value" rule of CSS modules: either declares a named value or imports values from a file.
 */
public interface CssValueRule extends CssAtRule, CssOneLineStatement {
  Icon ICON = EmptyIcon.ICON_16;

  /**
   * Feeds the processor the names this rule declares (a value declaration, or each imported alias);
   * stops when it returns false.
   */
  boolean processValueDeclaringElements(@NotNull Processor<? super CssNamedElement> processor);
}
