package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the first declaration of a name and stops the walk there. Assignments (definition
 * expressions) count as declarations only when asked.
 */
public class JSFindFirstResolveProcessor extends JSResolveProcessorBase {
  private final boolean myIncludeDefinitions;
  @Nullable private PsiElement myResult;

  public JSFindFirstResolveProcessor(@NotNull String name, boolean includeDefinitions) {
    super(name);
    myIncludeDefinitions = includeDefinitions;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Returning true skips the assignment and keeps walking.
    if (!myIncludeDefinitions && element instanceof JSDefinitionExpression) return true;
    // With no name nothing matches, and the result stays null.
    if (myName != null && checkName(element, myName)) {
      myResult = element;
      // Returning false stops the walk, so the first match is kept.
      return false;
    }
    return true;
  }

  @Nullable
  public PsiElement getResult() {
    return myResult;
  }

  /**
   * Whether the element declares the name.
   */
  public static boolean checkName(@NotNull PsiElement element, @NotNull String name) {
    // Unnamed elements never match, because equals(null) is false.
    return name.equals(ResolveProcessor.getName(element));
  }
}
