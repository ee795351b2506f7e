/*
 * Hierarchy browser for JavaScript classes that supplies the class-specific parts of the shared
 * type hierarchy base: which element is an interface, how a node maps back to its class, and which
 * tree structure backs each of the supertypes, subtypes and full hierarchy views.
 */
package com.intellij.lang.javascript.hierarchy.type.jsclass;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.Comparator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

public class JSTypeHierarchyBrowser extends TypeHierarchyBrowserBase {
  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.hierarchy.type.jsclass.JSTypeHierarchyBrowser");

  public JSTypeHierarchyBrowser(Project project, JSClass jsClass) {
    super(project, jsClass);
  }

  @Override
  protected boolean isInterface(@NotNull final PsiElement psiElement) {
    return psiElement instanceof JSClass && ((JSClass)psiElement).isInterface();
  }

  @Override
  protected void createTrees(@NotNull final Map<String, JTree> trees) {
    // One tree is created with the common actions, and the named action group is used as its popup
    // menu.
    createTreeAndSetupCommonActions(trees, "TypeHierarchyPopupMenu");
  }

  @Override
  protected JPanel createLegendPanel() {
    // No legend is shown.
    return null;
  }

  @Override
  protected PsiElement getElementFromDescriptor(@NotNull final HierarchyNodeDescriptor descriptor) {
    // Returns null for descriptors of other kinds instead of failing on the cast.
    if (!(descriptor instanceof JSTypeHierarchyNodeDescriptor)) return null;
    return ((JSTypeHierarchyNodeDescriptor) descriptor).getJsClass();
  }

  @Override
  protected boolean isApplicableElement(@NotNull final PsiElement element) {
    return element instanceof JSClass;
  }

  /**
   * Node order comes from JSHierarchyUtils, computed for this project.
   */
  protected Comparator<NodeDescriptor> getComparator() {
    return JSHierarchyUtils.getComparator(myProject);
  }

  @Override
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull final String typeName, @NotNull final PsiElement psiElement) {
    if (SUPERTYPES_HIERARCHY_TYPE.equals(typeName)) {
      return new JSSupertypesHierarchyTreeStructure(myProject, (JSClass)psiElement);
    }
    else if (SUBTYPES_HIERARCHY_TYPE.equals(typeName)) {
      return new JSSubtypesHierarchyTreeStructure(myProject, (JSClass)psiElement);
    }
    else if (TYPE_HIERARCHY_TYPE.equals(typeName)) {
      return new JSTypeHierarchyTreeStructure(myProject, (JSClass)psiElement);
    }
    else {
      LOG.error("unexpected type: " + typeName);
      return null;
    }
  }

  @Override
  protected boolean canBeDeleted(final PsiElement psiElement) {
    return psiElement instanceof JSClass;
  }

  @Override
  protected String getQualifiedName(final PsiElement psiElement) {
    // Non-class elements get an empty qualified name.
    if (psiElement instanceof JSClass) return ((JSClass) psiElement).getQualifiedName();
    return "";
  }
}
