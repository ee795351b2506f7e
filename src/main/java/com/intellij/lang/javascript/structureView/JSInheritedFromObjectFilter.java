/*
 * Structure-view filter that decides whether an inherited member is shown, hiding those whose
 * owner is named Object. The owner name comes from the member's namespace. For ActionScript code
 * without a namespace, it comes from the enclosing JSClass instead. Nodes that are not inherited,
 * or that are not JSStructureViewElementBase, always pass.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSInheritedFromObjectFilter implements Filter {

  public static final String ID = "HIDE_INHERITED_FROM_OBJECT";

  @Override
  public boolean isVisible(final TreeElement treeNode) {
    final JSStructureViewElementBase node = treeNode instanceof JSStructureViewElementBase ? (JSStructureViewElementBase)treeNode : null;
    if (node == null || !node.isInherited()) return true;

    final PsiElement value = node.getValue();
    final JSQualifiedName namespace = value instanceof JSElementBase ? ((JSElementBase)value).getNamespace() : null;
    String qName = namespace != null ? namespace.getQualifiedName() : null;
    // The ActionScript fallback runs only when no namespace name was found. If the parent is not a
    // JSClass, qName stays null and the member is kept.
    if (qName == null && DialectDetector.isActionScript(value)) {
      final PsiElement parent = JSResolveUtil.findParent(value);
      qName = parent instanceof JSClass ? ((JSClass)parent).getQualifiedName() : null;
    }
    // Only an exact match on the plain name "Object" hides the node, and a null name keeps it.
    return !"Object".equals(qName);
  }

  @NotNull
  @Override
  public ActionPresentation getPresentation() {
    return new ActionPresentationData(JSBundle.message("action.structureview.show.object.inherited"),
                                      null,
                                      AllIcons.Json.Object);
  }

  @NotNull
  @Override
  public String getName()  { return ID; }

  @Override
  public boolean isReverted() { return true; }
}
