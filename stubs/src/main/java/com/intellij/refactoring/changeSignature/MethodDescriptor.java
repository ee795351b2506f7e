// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.changeSignature;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The signature of a method being changed, and which parts of it may change.
 */
public interface MethodDescriptor<P extends ParameterInfo, V> {
  enum ReadWriteOption {
    ReadWrite, Read, None
  }

  String getName();

  @NotNull
  List<P> getParameters();

  int getParametersCount();

  V getVisibility();

  PsiElement getMethod();

  boolean canChangeVisibility();

  boolean canChangeParameters();

  boolean canChangeName();

  @NotNull
  ReadWriteOption canChangeReturnType();
}
