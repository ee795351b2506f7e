/*
 * Collects the tree elements that the grouper assigns to one supertype and presents itself as a
 * node labelled with that type's name and icon. Children are added one at a time through addChild.
 * Equality and hash depend only on the class, so two groups built for the same class compare
 * equal.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.util.treeView.smartTree.Group;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Iconable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The inherited members of a class that come from one of its supertypes, shown under that
 * supertype's name.
 */
public class JSSuperGroup implements Group, ItemPresentation {
  private final JSClass mySuperClass;
  private final List<TreeElement> myChildren = new ArrayList<>();

  public JSSuperGroup(@NotNull JSClass superClass) {
    mySuperClass = superClass;
  }

  @NotNull
  public JSClass getSuperClass() {
    return mySuperClass;
  }

  void addChild(@NotNull TreeElement child) {
    // Package-private and unchecked, so the same child can be added twice.
    myChildren.add(child);
  }

  @NotNull
  @Override
  public ItemPresentation getPresentation() {
    // The group is its own presentation, so the text and icon below are what the tree shows.
    return this;
  }

  @NotNull
  @Override
  public Collection<TreeElement> getChildren() {
    // Returns the live list, not a copy.
    return myChildren;
  }

  @Nullable
  @Override
  public String getPresentableText() {
    // Once the class is no longer valid, for example after an edit, the group shows no text
    // instead of reading a stale element.
    return mySuperClass.isValid() ? mySuperClass.getName() : null;
  }

  @Nullable
  @Override
  public String getLocationString() {
    return null;
  }

  @Nullable
  @Override
  public Icon getIcon(boolean unused) {
    // Asks for an icon that includes the visibility marker.
    return mySuperClass.isValid() ? mySuperClass.getIcon(Iconable.ICON_FLAG_VISIBILITY) : null;
  }

  @Override
  public boolean equals(Object o) {
    // Children are ignored, so groups for the same class match whatever members they hold.
    return o instanceof JSSuperGroup && ((JSSuperGroup)o).mySuperClass.equals(mySuperClass);
  }

  @Override
  public int hashCode() {
    return mySuperClass.hashCode();
  }
}
