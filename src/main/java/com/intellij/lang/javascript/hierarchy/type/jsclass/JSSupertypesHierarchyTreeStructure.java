/*
 * Builds the supertypes tree of a JavaScript class, where each node's children are its direct
 * supers from getSupers, built lazily as nodes expand.
 */
package com.intellij.lang.javascript.hierarchy.type.jsclass;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class JSSupertypesHierarchyTreeStructure extends HierarchyTreeStructure {
  public JSSupertypesHierarchyTreeStructure(Project project, JSClass jsClass) {
    super(project, new JSTypeHierarchyNodeDescriptor(project, null, jsClass, true));
  }

  @Override
  @NotNull
  protected final Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    final JSClass jsClass = ((JSTypeHierarchyNodeDescriptor)descriptor).getJsClass();
    final JSClass[] supers = jsClass.getSupers();
    final Collection<HierarchyNodeDescriptor> descriptors = new ArrayList<>();
    for (final JSClass aSuper : supers) {
      // Interfaces drop the Object class from their supers, while ordinary classes keep every
      // super, Object included.
      if (jsClass.isInterface()) {
        if (!JSResolveUtil.isObjectClass(aSuper)) {
          descriptors.add(new JSTypeHierarchyNodeDescriptor(myProject, descriptor, aSuper, false));
        }
      }
      else {
        descriptors.add(new JSTypeHierarchyNodeDescriptor(myProject, descriptor, aSuper, false));
      }
    }
    return descriptors.toArray();
  }
}
