/*
 * Builds the supertypes tree: each node's children are the nearest types its element extends, as
 * found by JSTypeEvaluateManager.findNearestExtendedJSTypes for the node's qualified name. The
 * root wraps the starting element as the base node.
 */
package com.intellij.lang.javascript.hierarchy.type.jsfunction;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JSFunctionSupertypesTreeStructure extends HierarchyTreeStructure {
  public JSFunctionSupertypesTreeStructure(final Project project, final JSPsiElementBase jsFunction) {
    super(project, new JSFunctionHierarchyNodeDescriptor(project, null, jsFunction, true));
  }

  @NotNull
  protected Object[] buildChildren(@NotNull final HierarchyNodeDescriptor descriptor) {
    JSPsiElementBase jsFunction = ((JSFunctionHierarchyNodeDescriptor)descriptor).getJSFunction();
    final String qName = JSHierarchyUtils.getQName(jsFunction);
    // A null qualified name yields an empty list, so the node has no children.
    final Collection<JSPsiElementBase> supertypes = qName != null ? JSTypeEvaluateManager.findNearestExtendedJSTypes(jsFunction, qName) : new ArrayList<JSPsiElementBase>();
    final HierarchyNodeDescriptor[] descriptors = new HierarchyNodeDescriptor[supertypes.size()];
    int i = 0;
    for (final JSPsiElementBase function : supertypes) {
      // Each supertype becomes a non-base child of the current node, in the collection's iteration
      // order.
      descriptors [i++] = new JSFunctionHierarchyNodeDescriptor(myProject, descriptor, function, false);
    }
    return descriptors;
  }
}
