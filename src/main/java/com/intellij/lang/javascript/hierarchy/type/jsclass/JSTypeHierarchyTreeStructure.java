/*
 * Builds the full type hierarchy view of a class: its chain of ancestor classes is laid out as a
 * single path from the topmost ancestor down to the class, and subclasses below the class are
 * built lazily by the inherited subtypes logic.
 */
package com.intellij.lang.javascript.hierarchy.type.jsclass;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;

public final class JSTypeHierarchyTreeStructure extends JSSubtypesHierarchyTreeStructure {

  public JSTypeHierarchyTreeStructure(Project project, JSClass jsClass) {
    // The ancestor chain has to exist before the super constructor runs, so it is built in a
    // static helper and only the base descriptor is passed in.
    super(project, buildHierarchyElement(project, jsClass) );
    // Registers the same base descriptor again, now that it is linked to its ancestors, so the
    // tree is set up from the completed chain.
    setBaseElement(myBaseDescriptor);
  }

  /**
   * For C extends B extends A, with A extending Object, the supers are [B, A, Object]; iterating
   * from the end makes Object the parentless top, then A, then B, and C becomes the base under B,
   * each parent caching exactly one child so the ancestors show only this path.
   */
  private static HierarchyNodeDescriptor buildHierarchyElement(Project project, JSClass jsClass) {
    HierarchyNodeDescriptor lastDescr = null;
    final JSClass[] superElements = createSuperClasses(jsClass);
    for (int i = superElements.length - 1; i >= 0; i--) {
      final JSClass superClass = superElements[i];
      final HierarchyNodeDescriptor descriptor = new JSTypeHierarchyNodeDescriptor(project, lastDescr, superClass, false);
      if (lastDescr != null) {
        lastDescr.setCachedChildren(new HierarchyNodeDescriptor[] {descriptor});
      }
      lastDescr = descriptor;
    }
    final HierarchyNodeDescriptor baseDescriptor = new JSTypeHierarchyNodeDescriptor(project, lastDescr, jsClass, true);
    if (lastDescr != null) {
      lastDescr.setCachedChildren(new HierarchyNodeDescriptor[] {baseDescriptor});
    }
    return baseDescriptor;
  }

  /**
   * Invalid classes and interfaces get no ancestor chain, so the base descriptor becomes the top
   * of the tree.
   */
  private static JSClass[] createSuperClasses(JSClass jsClass) {
    if (!jsClass.isValid()) {
      return JSClass.EMPTY_ARRAY;
    }
    if (jsClass.isInterface()) {
      return JSClass.EMPTY_ARRAY;
    }
    final ArrayList<JSClass> superClasses = new ArrayList<>();
    while (!JSResolveUtil.isObjectClass(jsClass)) {
      final JSClass[] superTypes = jsClass.getSupers();
      // Only the first non-interface super is followed, so implemented interfaces never enter the
      // chain.
      final JSClass superType = ContainerUtil.find(superTypes, c -> !c.isInterface());
      if (superType == null) break;
      // stop on cyclic inheritance
      if (superClasses.contains(superType)) break;
      superClasses.add(superType);
      jsClass = superType;
    }
    return superClasses.toArray(JSClass.EMPTY_ARRAY);
  }
}
