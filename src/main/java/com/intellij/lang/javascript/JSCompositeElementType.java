/*
 * Abstract base for JavaScript element types that build composite tree nodes; it only passes the
 * debug name to JSElementType.
 */
package com.intellij.lang.javascript;

import com.intellij.psi.tree.ICompositeElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class JSCompositeElementType extends JSElementType implements ICompositeElementType {
  public JSCompositeElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
