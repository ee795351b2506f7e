/*
 * A property context element that carries its destructuring property, letting processProperty
 * handle rest patterns; a nameless property gets an empty name, which processProperty then skips.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class JSApplyDestructuringPropertyElement extends JSApplyPropertyElement {

  @NotNull
  private final JSDestructuringProperty myProperty;

  public JSApplyDestructuringPropertyElement(@NotNull final JSDestructuringProperty property) {
    super(ObjectUtils.chooseNotNull(property.getName(), ""));
    myProperty = property;
  }

  @NotNull
  public JSDestructuringProperty getProperty() {
    return myProperty;
  }
}
