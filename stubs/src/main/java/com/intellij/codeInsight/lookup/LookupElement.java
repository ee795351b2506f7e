// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Set;

/**
 * An item of a completion list.
 */
public abstract class LookupElement extends UserDataHolderBase {
  public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

  /**
   * The text inserted when the item is chosen, and matched against the prefix.
   */
  @NotNull
  public abstract String getLookupString();

  @NotNull
  public Set<String> getAllLookupStrings() {
    return Collections.singleton(getLookupString());
  }

  /**
   * The object the item stands for; by default the item itself.
   */
  @NotNull
  public Object getObject() {
    return this;
  }

  @Nullable
  public PsiElement getPsiElement() {
    Object o = getObject();
    // Only a PsiElement object counts here; the IDE also unwraps smart pointers and resolve
    // results.
    return o instanceof PsiElement ? (PsiElement)o : null;
  }

  public boolean isValid() {
    PsiElement element = getPsiElement();
    return element == null || element.isValid();
  }

  public boolean isCaseSensitive() {
    return true;
  }

  public void handleInsert(@NotNull InsertionContext context) {
  }

  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  @NotNull
  public AutoCompletionPolicy getAutoCompletionPolicy() {
    return AutoCompletionPolicy.SETTINGS_DEPENDENT;
  }

  @NotNull
  public LookupElement withAutoCompletionPolicy(@NotNull AutoCompletionPolicy policy) {
    return policy.applyPolicy(this);
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}
