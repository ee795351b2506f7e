/*
 * Base for leaf types that have no child types, so copying the type hierarchy returns the same
 * instance and never applies the transform.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;

public abstract class JSSimpleTypeBaseImpl extends JSTypeBaseImpl {
  protected JSSimpleTypeBaseImpl(@NotNull JSTypeSource source) {
    super(source);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Subclasses must not be composite structures; this is checked only when assertions are
    // enabled.
    assert !(this instanceof JSType.CompositeStructure);

    return this;
  }
}
