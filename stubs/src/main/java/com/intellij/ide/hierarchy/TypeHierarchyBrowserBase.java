// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.treeStructure.Tree;

import java.awt.BorderLayout;
import java.util.Comparator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The browser panel is never shown; changing the view builds that view's tree structure.
 */
public abstract class TypeHierarchyBrowserBase extends JPanel implements HierarchyBrowser {
  public static final String TYPE_HIERARCHY_TYPE = "Class {0}";
  public static final String SUBTYPES_HIERARCHY_TYPE = "Subtypes of {0}";
  public static final String SUPERTYPES_HIERARCHY_TYPE = "Supertypes of {0}";

  protected final Project myProject;
  private final PsiElement myElement;
  private HierarchyTreeStructure myCurrentStructure;

  public TypeHierarchyBrowserBase(@NotNull Project project, @NotNull PsiElement element) {
    super(new BorderLayout());
    myProject = project;
    myElement = element;
  }

  protected abstract boolean isInterface(@NotNull PsiElement psiElement);

  protected abstract boolean canBeDeleted(PsiElement psiElement);

  protected abstract String getQualifiedName(PsiElement psiElement);

  protected abstract void createTrees(@NotNull Map<String, JTree> trees);

  @Nullable
  protected abstract JPanel createLegendPanel();

  @Nullable
  protected abstract PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor);

  protected abstract boolean isApplicableElement(@NotNull PsiElement element);

  @Nullable
  protected abstract HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String type, @NotNull PsiElement psiElement);

  @Nullable
  protected abstract Comparator<NodeDescriptor> getComparator();

  protected final void createTreeAndSetupCommonActions(@NotNull Map<String, JTree> trees, @NotNull String groupId) {
    trees.put(SUPERTYPES_HIERARCHY_TYPE, new Tree());
    trees.put(SUBTYPES_HIERARCHY_TYPE, new Tree());
    // Only plain trees are added here, and the group id is ignored; the IDE also sets up the tree
    // actions of that group.
    trees.put(TYPE_HIERARCHY_TYPE, new Tree());
  }

  public final boolean isInterface() {
    return isInterface(myElement);
  }

  public final void changeView(@NotNull String typeName) {
    myCurrentStructure = isApplicableElement(myElement) ? createHierarchyTreeStructure(typeName, myElement) : null;
  }
}
