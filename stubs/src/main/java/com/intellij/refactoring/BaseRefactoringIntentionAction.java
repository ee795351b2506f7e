// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;

/**
 * An intention that runs a refactoring, so it does not start in a write action.
 */
public abstract class BaseRefactoringIntentionAction extends PsiElementBaseIntentionAction {
  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
