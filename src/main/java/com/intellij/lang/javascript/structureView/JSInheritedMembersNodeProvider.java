/*
 * Supplies the inherited members for a JavaScript structure-view node, leaving out any inherited
 * function that a function declared on the node itself shadows by name. The node's own children
 * are mapped to their PSI functions and indexed by name, and each inherited element is then
 * checked against that index.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.util.InheritedMembersNodeProvider;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.JBIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSInheritedMembersNodeProvider extends InheritedMembersNodeProvider<StructureViewTreeElement> {
  @NotNull
  @Override
  public Collection<StructureViewTreeElement> provideNodes(@NotNull TreeElement node) {
    if (!(node instanceof JSStructureViewElementBase)) return Collections.emptyList();
    final JSStructureViewElementBase element = (JSStructureViewElementBase)node;
    final List<StructureViewTreeElement> inherited = element.getInherited();
    // toReverseMap keys each own function by its name. When two own functions share a name the map
    // keeps only one, which is enough for the presence check below.
    final Map<String, JSFunction> functionMap = JBIterable.from(element.getOwnChildren())
      .filterMap(child -> JSStructureViewElementBase.getPsiElement((StructureViewTreeElement)child))
      .filter(JSFunction.class)
      .toReverseMap(item -> item.getName());
    return JBIterable.from(inherited)
      .filter(o -> !findMatchingFunction(o, functionMap))
      .toList();
  }

  /**
   * Returns true only for an inherited function whose name also belongs to an own function.
   * Inherited members that are not functions always stay in the result.
   */
  private static boolean findMatchingFunction(@NotNull StructureViewTreeElement member, @NotNull Map<String, JSFunction> functionMap) {
    PsiElement superElement = JSStructureViewElementBase.getPsiElement(member);
    return superElement instanceof JSFunction && functionMap.get(((JSFunction)superElement).getName()) != null;
  }
}
