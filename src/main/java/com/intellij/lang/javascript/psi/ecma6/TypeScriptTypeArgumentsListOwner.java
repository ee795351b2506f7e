/*
 * A JS element exposing its type argument list, which may be null.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeArgumentsListOwner extends JSElement {
  @Nullable
  TypeScriptTypeArgumentList getTypeArgumentList();
}
