// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages;

/**
 * The texts and options of a usage view.
 */
public class UsageViewPresentation {
  private String myTabText;
  private String myToolwindowTitle;
  private String myTargetsNodeText;
  private String myCodeUsagesString;
  private boolean myShowCancelButton;

  public String getTabText() {
    return myTabText;
  }

  public void setTabText(String tabText) {
    myTabText = tabText;
  }

  public void setToolwindowTitle(String toolwindowTitle) {
    myToolwindowTitle = toolwindowTitle;
  }

  public void setTargetsNodeText(String targetsNodeText) {
    myTargetsNodeText = targetsNodeText;
  }

  public void setCodeUsagesString(String codeUsagesString) {
    myCodeUsagesString = codeUsagesString;
  }

  public void setShowCancelButton(boolean showCancelButton) {
    myShowCancelButton = showCancelButton;
  }
}
