// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * An item that wraps another and, unless told otherwise, behaves as it does.
 */
public abstract class LookupElementDecorator<T extends LookupElement> extends LookupElement {
  private final T myDelegate;

  /**
   * No equals or hashCode is overridden, so two decorators of the same item are never equal here;
   * the platform class compares the wrapped items.
   */
  protected LookupElementDecorator(@NotNull T delegate) {
    myDelegate = delegate;
  }

  @NotNull
  public T getDelegate() {
    return myDelegate;
  }

  @Override
  @NotNull
  public String getLookupString() {
    return myDelegate.getLookupString();
  }

  @Override
  @NotNull
  public Set<String> getAllLookupStrings() {
    return myDelegate.getAllLookupStrings();
  }

  @Override
  @NotNull
  public Object getObject() {
    return myDelegate.getObject();
  }

  @Override
  @Nullable
  public PsiElement getPsiElement() {
    return myDelegate.getPsiElement();
  }

  @Override
  public boolean isValid() {
    return myDelegate.isValid();
  }

  @Override
  public boolean isCaseSensitive() {
    return myDelegate.isCaseSensitive();
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    myDelegate.handleInsert(context);
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    myDelegate.renderElement(presentation);
  }

  @Override
  @NotNull
  public AutoCompletionPolicy getAutoCompletionPolicy() {
    return myDelegate.getAutoCompletionPolicy();
  }
}
