/*
 * An entry in the module structure tree: a file or a member, optionally backed by a smart pointer.
 * Each entry has a parent link and an ordered list of used or exported children, a subset of which
 * is marked exported. addImportedOrExported links child and parent both ways, and sortExported
 * reorders the children by name. hashCode uses only the final pointer, name and file flag, so it
 * stays stable while scope, parent, children and icon change.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStructuralDiagramItem {
  @Nullable
  private final SmartPsiElementPointer<PsiElement> myElementPointer;
  private final String myName;
  private final boolean myIsFile;
  private JSStructuralDiagramItem myParent;
  /**
   * Keeps insertion order until sortExported runs; myExported only records which of these children
   * are exported.
   */
  @NotNull private final List<JSStructuralDiagramItem> myUsedExported = new ArrayList<>();
  @NotNull private final Set<JSStructuralDiagramItem> myExported;
  private boolean myIsInScope;
  private Icon myIcon;

  public JSStructuralDiagramItem(@Nullable SmartPsiElementPointer<PsiElement> psiElement, final String name, final boolean isFile) {
    this.myElementPointer = psiElement;
    myName = name;
    myIsFile = isFile;
    myExported = new HashSet<>();
  }

  @Nullable
  public SmartPsiElementPointer<PsiElement> getElementPointer() {
    return myElementPointer;
  }

  public String getName() {
    return myName;
  }

  public boolean isFile() {
    return myIsFile;
  }

  @NotNull
  public List<JSStructuralDiagramItem> getUsedExported() {
    return Collections.unmodifiableList(myUsedExported);
  }

  /**
   * Every item joins the list, and exported ones also join the set. The child's parent is
   * overwritten with this item, so adding it under a second item moves its parent link but leaves
   * it in the first item's list.
   */
  public void addImportedOrExported(@NotNull JSStructuralDiagramItem item, boolean exported) {
    myUsedExported.add(item);
    if (exported) {
      myExported.add(item);
    }

    item.setParent(this);
  }

  public boolean isExported(@NotNull JSStructuralDiagramItem item) {
    return myExported.contains(item);
  }

  public void sortExported() {
    if (myUsedExported.isEmpty()) return;

    // Items with equal names count as duplicates in the TreeSet, so only the first of each name
    // survives: [b, a, b'] becomes [a, b].
    Set<JSStructuralDiagramItem> sorted = new TreeSet<>((o1, o2) -> Comparing.compare(o1.myName, o2.myName));

    sorted.addAll(myUsedExported);
    myUsedExported.clear();
    myUsedExported.addAll(sorted);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JSStructuralDiagramItem item = (JSStructuralDiagramItem)o;

    if (myIsFile != item.myIsFile) return false;
    if (myIsInScope != item.myIsInScope) return false;
    if (myElementPointer != null ? !myElementPointer.equals(item.myElementPointer) : item.myElementPointer != null) return false;
    if (myName != null ? !myName.equals(item.myName) : item.myName != null) return false;
    // Parents are compared by file flag, pointer, name and their own parent chain, not by equals.
    // A parent's children include this item, so comparing the parents' children would recurse back
    // into this equals.
    if (!sameParent(myParent, item.myParent)) return false;
    if (!myUsedExported.equals(item.myUsedExported)) return false;
    //noinspection RedundantIfStatement
    if (myIcon != null ? !myIcon.equals(item.myIcon) : item.myIcon != null) return false;

    return true;
  }

  private static boolean sameParent(JSStructuralDiagramItem p1, JSStructuralDiagramItem p2) {
    if (p1 == p2) return true;
    if (p1 == null || p2 == null) return false;
    return p1.myIsFile == p2.myIsFile && Comparing.equal(p1.myElementPointer, p2.myElementPointer) &&
           Comparing.equal(p1.myName, p2.myName) && sameParent(p1.myParent, p2.myParent);
  }

  @Override
  public int hashCode() {
    // Built from fields that equals also compares, so equal items always get equal hashes.
    int result = myElementPointer != null ? myElementPointer.hashCode() : 0;
    result = 31 * result + (myName != null ? myName.hashCode() : 0);
    result = 31 * result + (myIsFile ? 1 : 0);
    return result;
  }

  public boolean isInScope() {
    return myIsInScope;
  }

  /**
   * Returns this so that calls can be chained after construction.
   */
  public JSStructuralDiagramItem setInScope(boolean inScope) {
    myIsInScope = inScope;
    return this;
  }

  public JSStructuralDiagramItem getParent() {
    return myParent;
  }

  public JSStructuralDiagramItem setParent(JSStructuralDiagramItem parent) {
    myParent = parent;
    return this;
  }

  public Icon getIcon() {return myIcon;}

  public void setIcon(Icon icon) {myIcon = icon;}
}
