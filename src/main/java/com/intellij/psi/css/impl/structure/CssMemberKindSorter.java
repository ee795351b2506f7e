package com.intellij.psi.css.impl.structure;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Sorter;

import java.util.Comparator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Orders structure view nodes by kind (custom properties before rulesets); always on, not shown as
 * an action.
 */
public class CssMemberKindSorter implements Sorter {
  public static final CssMemberKindSorter INSTANCE = new CssMemberKindSorter();
  @NonNls private static final String NAME = "CSS_MEMBER_KIND";

  private CssMemberKindSorter() {
  }

  @NotNull
  @Override
  public Comparator getComparator() {
    // Ascending weight: lower weights come first.
    return Comparator.comparingInt(CssMemberKindSorter::getWeight);
  }

  private static int getWeight(Object element) {
    // Nodes that are not CssStructureViewElement, such as those from dialect providers, get the
    // largest weight and go last.
    return element instanceof CssStructureViewElement ? ((CssStructureViewElement)element).getMemberKindWeight() : Integer.MAX_VALUE;
  }

  @Override
  public boolean isVisible() {
    return false;
  }

  @NotNull
  @Override
  public ActionPresentation getPresentation() {
    return new ActionPresentationData("Sort by kind", null, null);
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }
}
