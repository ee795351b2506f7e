// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.ColoredTreeCellRenderer;
import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of the callers tree: a method and, as children, the methods that call it.
 */
public abstract class MemberNodeBase<M extends PsiElement> extends CheckedTreeNode {
  protected final M myMethod;
  protected final Set<M> myCalled;
  protected final Project myProject;
  protected final Runnable myCancelCallback;

  /**
   * Nothing here calls computeCallers, so nodes get no children, unlike the IDE.
   */
  protected MemberNodeBase(M method, Set<M> called, Project project, Runnable cancelCallback) {
    super(method);
    myMethod = method;
    myCalled = called;
    myProject = project;
    myCancelCallback = cancelCallback;
  }

  protected abstract MemberNodeBase<M> createNode(M caller, HashSet<M> called);

  protected abstract List<M> computeCallers();

  protected abstract void customizeRendererText(ColoredTreeCellRenderer renderer);

  public M getMember() {
    return myMethod;
  }

  @NotNull
  public PsiElement getElementToSearch() {
    return getMember();
  }
}
