// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reference from a property's name to the property itself.
 */
public class JsonPropertyNameReference implements PsiReference {
  private final JsonProperty myProperty;

  public JsonPropertyNameReference(@NotNull JsonProperty property) {
    myProperty = property;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return myProperty;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    PsiElement nameElement = myProperty.getNameElement();
    // the name's quotes are not part of the range
    int start = nameElement.getStartOffsetInParent();
    return new TextRange(start + 1, start + nameElement.getTextLength() - 1);
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    return myProperty;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return myProperty.getName();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    return myProperty.setName(newElementName);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return null;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (!(element instanceof JsonProperty)) return false;
    JsonProperty property = (JsonProperty)element;
    // The last check means this reference is never a reference to its own property, which differs
    // from the IDE, where a property with the same name and parent, itself included, gives true.
    return property.getName().equals(getCanonicalText()) && property.getParent() == myProperty.getParent() && property != myProperty;
  }

  @Override
  public boolean isSoft() {
    return true;
  }
}
