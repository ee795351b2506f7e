// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.psi.PsiElement;
import com.intellij.ui.LayeredIcon;

import java.awt.Font;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Its base-marker icon, invalid-element text and update() are simpler in this stub than in the IDE
 * (see the notes below).
 */
public abstract class HierarchyNodeDescriptor extends NodeDescriptor<PsiElement> {
  private final PsiElement myElement;
  protected final boolean myIsBase;
  protected CompositeAppearance myHighlightedText;
  private Object[] myCachedChildren;

  protected HierarchyNodeDescriptor(@NotNull Project project,
                                    @Nullable NodeDescriptor parentDescriptor,
                                    @NotNull PsiElement element,
                                    boolean isBase) {
    super(project, parentDescriptor);
    myElement = element;
    myIsBase = isBase;
    myHighlightedText = new CompositeAppearance();
    myName = "";
  }

  @Nullable
  public PsiElement getPsiElement() {
    return myElement.isValid() ? myElement : null;
  }

  @Override
  public final PsiElement getElement() {
    return getPsiElement();
  }

  @Override
  public boolean update() {
    return false;
  }

  protected final boolean invalidElement() {
    myHighlightedText = new CompositeAppearance();
    myHighlightedText.getEnding().addText(myName + " (invalid)", null);
    return true;
  }

  @NotNull
  protected static TextAttributes getPackageNameAttributes() {
    return new TextAttributes(null, null, null, null, Font.ITALIC);
  }

  @NotNull
  protected final Icon getBaseMarkerIcon(@Nullable Icon sourceIcon) {
    LayeredIcon icon = new LayeredIcon(2);
    icon.setIcon(sourceIcon, 0);
    // Layer 1 stays empty in this stub, unlike the IDE, which puts the base-pointer marker icon
    // there beside the source icon.
    return icon;
  }

  public final Object[] getCachedChildren() {
    return myCachedChildren;
  }

  public final void setCachedChildren(Object[] cachedChildren) {
    myCachedChildren = cachedChildren;
  }
}
