/*
 * The parameter list of a function, backed by a stub. It returns its parameter variables and its
 * list elements as arrays that are never null.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;

public interface JSParameterList extends JSElement, StubBasedPsiElement<JSParameterListStub> {
  @NotNull
  JSParameter[] getParameterVariables();

  @NotNull
  JSParameterListElement[] getParameters();
}
