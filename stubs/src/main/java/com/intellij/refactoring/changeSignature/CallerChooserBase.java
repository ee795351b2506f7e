// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import java.util.HashSet;
import java.util.Set;

/**
 * Chooses the callers that a signature change is propagated to.
 */
public abstract class CallerChooserBase<M extends PsiElement> extends DialogWrapper {
  protected final M myMethod;
  protected final Project myProject;
  private final Consumer<? super Set<M>> myCallback;
  private final Tree myTree;

  public CallerChooserBase(M method, Project project, String title, @Nullable Tree previousTree, String fileName, Consumer<? super Set<M>> callback) {
    super(project, true);
    myMethod = method;
    myProject = project;
    myCallback = callback;
    myTree = previousTree != null ? previousTree : new Tree();
    setTitle(title);
  }

  protected abstract MemberNodeBase<M> createTreeNode(M method, HashSet<M> called, Runnable cancelCallback);

  protected abstract M[] findDeepestSuperMethods(M method);

  public Tree getTree() {
    return myTree;
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JScrollPane(myTree);
  }

  @Override
  protected void doOKAction() {
    // An empty set is always passed here, while the IDE passes the callers ticked in the tree, and
    // createTreeNode and findDeepestSuperMethods are never called.
    myCallback.consume(new HashSet<>());
    super.doOKAction();
  }
}
