package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSDestructuringElement extends JSInitializerOwner {
  @Nullable
  JSDestructuringContainer getTarget();
}
