// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;

/**
 * The context of updating shown parameter info as the caret moves.
 */
public interface UpdateParameterInfoContext extends ParameterInfoContext {
  void removeHint();

  void setParameterOwner(PsiElement o);

  PsiElement getParameterOwner();

  void setHighlightedParameter(Object parameter);

  void setCurrentParameter(int index);

  boolean isUIComponentEnabled(int index);

  void setUIComponentEnabled(int index, boolean enabled);

  int getParameterListStart();

  Object[] getObjectsToView();
}
