/*
 * Wraps a diagram item with the provider that made it; the item's name serves as both tooltip and
 * text, and equality and hashing go by the item alone. The icon falls back from the item's own
 * icon to the icon of the element it points to, then to the JavaScript file icon.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the modules diagram, showing one file or one unresolved module name.
 */
public class JSStructuralUiNode extends UserDataHolderBase implements DiagramNode<JSStructuralDiagramItem> {
  @NotNull private final JSStructuralDiagramItem myItem;
  @NotNull private final DiagramProvider<JSStructuralDiagramItem> myProvider;

  public JSStructuralUiNode(@NotNull JSStructuralDiagramItem item, @NotNull DiagramProvider<JSStructuralDiagramItem> provider) {
    myItem = item;
    myProvider = provider;
  }

  @NotNull
  @Override
  public JSStructuralDiagramItem getIdentifyingElement() {
    return myItem;
  }

  @NotNull
  public DiagramProvider<JSStructuralDiagramItem> getProvider() {
    return myProvider;
  }

  @Nullable
  @Override
  public Icon getIcon() {
    // The element is looked up only when the item carries no icon of its own.
    return myItem.getIcon() != null ? myItem.getIcon() : calculateIcon(myItem);
  }

  @Nullable
  @Override
  public String getTooltip() {
    return myItem.getName();
  }

  /**
   * The icon of the element an item stands for; an item whose element is gone or was never
   * resolved gets the icon of an unknown file.
   */
  @NotNull
  public static Icon calculateIcon(@NotNull JSStructuralDiagramItem item) {
    SmartPsiElementPointer<PsiElement> pointer = item.getElementPointer();
    PsiElement element = pointer != null ? pointer.getElement() : null;
    // Flags 0 asks for the plain icon; a pointer whose element was deleted gives null or an
    // invalid element, and either falls through to the default.
    Icon icon = element != null && element.isValid() ? element.getIcon(0) : null;
    return icon != null ? icon : AllIcons.FileTypes.JavaScript;
  }

  @Override
  public boolean equals(Object o) {
    // Two nodes for equal items are equal, which lets JSStructuralUiEdge merge edges between the
    // same files.
    return this == o || o instanceof JSStructuralUiNode && myItem.equals(((JSStructuralUiNode)o).myItem);
  }

  @Override
  public int hashCode() {
    return myItem.hashCode();
  }

  @Override
  public String toString() {
    return myItem.getName();
  }
}
