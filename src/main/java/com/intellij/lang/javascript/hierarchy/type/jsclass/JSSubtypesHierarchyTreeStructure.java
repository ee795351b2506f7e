/*
 * Builds the subtypes tree of a JavaScript class: each node's children are the direct subclasses
 * found by JSInheritanceUtil, with classes flagged by exclude-class metadata removed. Children are
 * built lazily, one level per expanded node, from the JSClass held by each node descriptor.
 */
package com.intellij.lang.javascript.hierarchy.type.jsclass;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtilRt;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class JSSubtypesHierarchyTreeStructure extends HierarchyTreeStructure {

  /**
   * Lets a subclass supply a ready-made base descriptor, for example a root already linked to a
   * chain of superclasses.
   */
  protected JSSubtypesHierarchyTreeStructure(Project project, HierarchyNodeDescriptor baseDescriptor) {
    super(project, baseDescriptor);
  }

  public JSSubtypesHierarchyTreeStructure(Project project, JSClass jsClass) {
    // The root descriptor has no parent and is flagged as the base node.
    super(project, new JSTypeHierarchyNodeDescriptor(project, null, jsClass, true));
  }

  @Override
  @NotNull
  protected final Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    final JSClass jsClass = ((JSTypeHierarchyNodeDescriptor)descriptor).getJsClass();
    JSAttributeList list = jsClass.getAttributeList();
    // A class with the final modifier cannot have subclasses, so the inheritance search is skipped
    // and an empty array is returned.
    if (list != null && list.hasModifier(JSAttributeList.ModifierType.FINAL)) return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
    final Collection<JSClass> subClasses = JSInheritanceUtil.findDirectSubClasses(jsClass, false);
    for (final Iterator<JSClass> iterator = subClasses.iterator(); iterator.hasNext();) {
      final JSClass subClass = iterator.next();
      // Removes entries in place through the iterator, so the collection returned by the search is
      // modified while it is walked.
      if (ActionScriptResolveUtil.hasExcludeClassMetadata(subClass)) {
        iterator.remove();
      }
    }
    // The array is sized after filtering, so it holds exactly one descriptor per remaining
    // subclass.
    final HierarchyNodeDescriptor[] descriptors = new HierarchyNodeDescriptor[subClasses.size()];
    int i = 0;
    for (final JSClass subClass : subClasses) {
      descriptors[i++] = new JSTypeHierarchyNodeDescriptor(myProject, descriptor, subClass, false);
    }
    return descriptors;
  }
}
