/*
 * Sorter, reported as invisible, that orders structure-view elements by kind through weights,
 * lowest first. The order is JSSuperGroup nodes, then implicit elements of other types, classes,
 * functions, then variables, properties and definition expressions, and everything else last.
 * Elements of the same weight compare equal.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

class JSKindSorter implements Sorter {
  private static final String ID = "KIND";

  private final Comparator myComparator = new MyComparator();

  @NotNull
  @Override
  public String getName() {
    return ID;
  }

  @NotNull
  @Override
  public Comparator getComparator() {
    return myComparator;
  }

  @Override
  public boolean isVisible() {
    return false;
  }

  @NotNull
  @Override
  public ActionPresentation getPresentation() {
    throw new UnsupportedOperationException();
  }

  private static class MyComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      // The weights are small positive constants, so subtracting them cannot overflow.
      return getWeight(o1) - getWeight(o2);
    }

    private static int getWeight(Object o) {
      if (o instanceof JSSuperGroup) return 5;
      // Every non-group argument is cast to StructureViewTreeElement, and any other object fails
      // here with ClassCastException.
      o = ((StructureViewTreeElement)o).getValue();
      JSImplicitElement.Type type = null;
      if (o instanceof JSImplicitElement) {
        type = ((JSImplicitElement)o).getType();
      }

      // Implicit elements are weighed by their declared type. An implicit function sorts with real
      // functions (10), and an implicit variable or property sorts with real ones (20); any other
      // implicit type falls to 6, ahead of classes.
      if (o instanceof JSFunction || type == JSImplicitElement.Type.Function) return 10;
      if (o instanceof JSVariable || type == JSImplicitElement.Type.Variable ||
          o instanceof JSProperty || type == JSImplicitElement.Type.Property ||
          o instanceof JSDefinitionExpression) {
        return 20;
      }
      if (o instanceof JSImplicitElement) return 6;
      if (o instanceof JSClass) return 7;
      return 30;
    }
  }
}
