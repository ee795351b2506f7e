/*
 * Provides a type-hierarchy browser for JavaScript elements other than classes and namespace
 * declarations, with every tree node being a JSFunctionHierarchyNodeDescriptor. The base browser
 * asks isApplicableElement whether an element may be shown, then calls
 * createHierarchyTreeStructure with a hierarchy type string to pick one of three tree structures
 * built on that element. getElementFromDescriptor maps a node back to its element, and
 * getComparator supplies the project-level ordering from JSHierarchyUtils.
 */
package com.intellij.lang.javascript.hierarchy.type.jsfunction;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.Comparator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

public class JSFunctionHierarchyBrowser extends TypeHierarchyBrowserBase {
  private static final Logger LOG = Logger.getInstance(JSFunctionHierarchyBrowser.class);

  public JSFunctionHierarchyBrowser(final Project project, final JSNamedElement jsFunction) {
    super(project, jsFunction);
  }

  /**
   * Only descriptors of this package's node type carry an element here; any other descriptor
   * yields null.
   */
  protected PsiElement getElementFromDescriptor(@NotNull final HierarchyNodeDescriptor descriptor) {
    return descriptor instanceof JSFunctionHierarchyNodeDescriptor ? ((JSFunctionHierarchyNodeDescriptor)descriptor).getJSFunction() : null;
  }

  /**
   * Every element is reported as a non-interface, whatever its kind.
   */
  protected boolean isInterface(@NotNull PsiElement psiElement) {
    return false;
  }

  protected boolean canBeDeleted(final PsiElement psiElement) {
    return false;
  }

  /**
   * A JSFunction with a null name gives "unnamed"; any other element, including a JSPsiElementBase
   * accepted by isApplicableElement that is not a JSFunction, gives "unexpected".
   */
  protected String getQualifiedName(final PsiElement psiElement) {
    if (psiElement instanceof JSFunction) {
      String name = ((JSFunction)psiElement).getName();
      return name == null ? "unnamed" : name;
    }

    return "unexpected";
  }

  /**
   * The trees are registered with the standard type hierarchy popup action group.
   */
  protected void createTrees(@NotNull final Map<String, JTree> trees) {
    createTreeAndSetupCommonActions(trees, IdeActions.GROUP_TYPE_HIERARCHY_POPUP);
  }

  /**
   * Returning null supplies no legend panel.
   */
  protected JPanel createLegendPanel() {
    return null;
  }

  /**
   * Any JSPsiElementBase passes except JSClass and JSNamespaceDeclaration instances.
   */
  protected boolean isApplicableElement(@NotNull final PsiElement element) {
    return element instanceof JSPsiElementBase && !(element instanceof JSClass) && !(element instanceof JSNamespaceDeclaration);
  }

  /**
   * The casts assume psiElement is a JSPsiElementBase, which isApplicableElement requires; a type
   * string matching none of the three constants is logged as an error and gives null.
   */
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull final String type, @NotNull final PsiElement psiElement) {
    if (TYPE_HIERARCHY_TYPE.equals(type)) {
      return new JSFunctionHierarchyTreeStructure(myProject, (JSPsiElementBase)psiElement);
    }
    else if (SUPERTYPES_HIERARCHY_TYPE.equals(type)) {
      return new JSFunctionSupertypesTreeStructure(myProject, (JSPsiElementBase)psiElement);
    }
    else if (SUBTYPES_HIERARCHY_TYPE.equals(type)) {
      return new JSFunctionSubtypesHierarchyTreeStructure(myProject, (JSPsiElementBase)psiElement);
    }
    else {
      LOG.error("unexpected type: " + type);
      return null;
    }
  }

  protected Comparator<NodeDescriptor> getComparator() {
    return JSHierarchyUtils.getComparator(myProject);
  }
}
