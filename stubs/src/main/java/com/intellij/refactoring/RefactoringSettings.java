// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring;

/**
 * The refactoring options that are remembered between uses.
 */
public class RefactoringSettings {
  private static final RefactoringSettings ourInstance = new RefactoringSettings();

  public boolean SAFE_DELETE_SEARCH_IN_COMMENTS = true;
  public boolean SAFE_DELETE_SEARCH_IN_NON_JAVA = true;

  public static RefactoringSettings getInstance() {
    return ourInstance;
  }
}
