package com.intellij.lang.javascript.hierarchy.type.jsfunction;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Full view of a function type: the chain of the functions it extends from the top down to it,
 * then the functions extending it beneath.
 */
public final class JSFunctionHierarchyTreeStructure extends JSFunctionSubtypesHierarchyTreeStructure {
  public JSFunctionHierarchyTreeStructure(Project project, JSPsiElementBase jsFunction) {
    // The function's own descriptor goes to the superclass, with the path of the functions it
    // extends already linked above it.
    super(project, buildHierarchyElement(project, jsFunction));
    setBaseElement(myBaseDescriptor);
  }

  /**
   * Links the descriptors of the extended functions into one path down to the function's own
   * descriptor, which is returned.
   */
  private static HierarchyNodeDescriptor buildHierarchyElement(Project project, JSPsiElementBase jsFunction) {
    HierarchyNodeDescriptor lastDescriptor = null;
    List<JSPsiElementBase> supers = getSuperChain(jsFunction);
    // The chain is nearest first, so walking it backwards starts at the topmost function, whose
    // descriptor has no parent.
    for (int i = supers.size() - 1; i >= 0; i--) {
      HierarchyNodeDescriptor descriptor = new JSFunctionHierarchyNodeDescriptor(project, lastDescriptor, supers.get(i), false);
      // Each extended function gets exactly one cached child, the next one down, so the view shows
      // a single path.
      if (lastDescriptor != null) lastDescriptor.setCachedChildren(new HierarchyNodeDescriptor[]{descriptor});
      lastDescriptor = descriptor;
    }
    // Only the function's own descriptor is created with true; with an empty chain it has no
    // parent.
    HierarchyNodeDescriptor baseDescriptor = new JSFunctionHierarchyNodeDescriptor(project, lastDescriptor, jsFunction, true);
    if (lastDescriptor != null) lastDescriptor.setCachedChildren(new HierarchyNodeDescriptor[]{baseDescriptor});
    return baseDescriptor;
  }

  /**
   * The functions extended, nearest first, following the first one at each level and stopping at
   * a cycle.
   */
  private static List<JSPsiElementBase> getSuperChain(JSPsiElementBase jsFunction) {
    List<JSPsiElementBase> result = new ArrayList<>();
    JSPsiElementBase current = jsFunction;
    while (current != null && current.isValid()) {
      String qName = JSHierarchyUtils.getQName(current);
      if (qName == null) break;
      Collection<JSPsiElementBase> supers = JSTypeEvaluateManager.findNearestExtendedJSTypes(current, qName);
      // Of several nearest extended functions, only the first is followed.
      JSPsiElementBase next = supers.isEmpty() ? null : supers.iterator().next();
      // Stopping at a return to the start or at any repeat ends cycles: for A extends B extends A
      // the chain is [B].
      if (next == null || next == jsFunction || result.contains(next)) break;
      result.add(next);
      current = next;
    }
    return result;
  }
}
