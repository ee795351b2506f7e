package com.intellij.lang.javascript.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dotted name: a name with an optional parent name.
 */
public interface JSQualifiedName {
  @NotNull
  String getName();

  /**
   * The full text, e.g. a.b.c, while getName gives only c.
   */
  @NotNull
  String getQualifiedName();

  @Nullable
  JSQualifiedName getParent();

  @NotNull
  List<String> toComponents();
}
