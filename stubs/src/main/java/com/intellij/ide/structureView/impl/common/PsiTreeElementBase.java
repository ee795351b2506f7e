// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.structureView.impl.common;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PsiTreeElementBase<T extends PsiElement> implements StructureViewTreeElement, ItemPresentation {
  private final T myElement;

  protected PsiTreeElementBase(T element) {
    myElement = element;
  }

  @Nullable
  public T getElement() {
    return myElement != null && myElement.isValid() ? myElement : null;
  }

  @Override
  public Object getValue() {
    return getElement();
  }

  @NotNull
  @Override
  public ItemPresentation getPresentation() {
    return this;
  }

  @Nullable
  @Override
  public Icon getIcon(boolean open) {
    T element = getElement();
    return element != null ? element.getIcon(0) : null;
  }

  @Nullable
  @Override
  public String getLocationString() {
    return null;
  }

  @Nullable
  @Override
  public abstract String getPresentableText();

  @NotNull
  public abstract Collection<StructureViewTreeElement> getChildrenBase();

  /**
   * Only getChildrenBase is used in this stub; the platform's version also adds and filters
   * children from registered structure view extensions.
   */
  @NotNull
  @Override
  public final StructureViewTreeElement[] getChildren() {
    T element = getElement();
    if (element == null) return EMPTY_ARRAY;
    return getChildrenBase().toArray(EMPTY_ARRAY);
  }

  @Override
  public void navigate(boolean requestFocus) {
    T element = getElement();
    if (element instanceof Navigatable) {
      ((Navigatable)element).navigate(requestFocus);
    }
  }

  @Override
  public boolean canNavigate() {
    T element = getElement();
    return element instanceof Navigatable && ((Navigatable)element).canNavigate();
  }

  @Override
  public boolean canNavigateToSource() {
    T element = getElement();
    return element instanceof Navigatable && ((Navigatable)element).canNavigateToSource();
  }
}
