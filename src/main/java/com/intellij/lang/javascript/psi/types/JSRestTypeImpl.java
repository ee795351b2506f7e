/*
 * Rest-element type, printed with the "#restof" prefix, built on the iterable-component base. It
 * keeps its own class when copied, and stays unsubstituted when the substituted iterable type is a
 * tuple.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public class JSRestTypeImpl extends JSIterableComponentTypeImpl {
  public JSRestTypeImpl(@NotNull final JSType componentType, @NotNull final JSTypeSource source) {
    super(componentType, source);
  }

  public JSRestTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    super(source, inputStream);
  }

  @Override
  @NotNull
  protected JSRestTypeImpl copyTypeWith(@NotNull final JSType newComponentType, @NotNull final JSTypeSource source) {
    // Builds the copy as a rest type again, so transformed copies keep the rest prefix.
    return new JSRestTypeImpl(newComponentType, source);
  }

  @NotNull
  @Override
  protected String getPrefix() {
    return "#restof";
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    final JSType iterableType = getIterableType().substitute();
    // A rest over a tuple is returned as is instead of going through the base substitution.
    if (iterableType instanceof JSTupleType) {
      return this;
    }
    return super.substituteCompletely();
  }
}
