package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user pick the callers of a function that new parameters are propagated to: a tree of
 * the functions calling it, their callers below them, and so on.
 */
public class JSCallerChooser extends CallerChooserBase<JSFunction> {
  public JSCallerChooser(@NotNull JSFunction method,
                         @NotNull Project project,
                         String title,
                         @Nullable Tree previousTree,
                         @NotNull Consumer<Set<JSFunction>> callback) {
    // Only the extension, taken from the function's dialect, carries information; the base name is
    // fixed.
    super(method, project, title, previousTree, getFileName(method), callback);
  }

  @NotNull
  private static String getFileName(@NotNull JSFunction method) {
    JSLanguageDialect dialect = JSChangeSignatureDialog.getDialectFromContext(method);
    return "dummy." + dialect.getFileExtension();
  }

  @Override
  protected MemberNodeBase<JSFunction> createTreeNode(JSFunction method, HashSet<JSFunction> called, Runnable cancelCallback) {
    // Each node gets the project to search callers in and the chooser's cancel callback.
    return new JSMethodNode(method, called, myProject, cancelCallback);
  }

  /**
   * The callers of an overriding method are found through the methods at the top of its
   * hierarchy.
   */
  @Override
  protected JSFunction[] findDeepestSuperMethods(JSFunction method) {
    // An empty collection gives an empty array, not null.
    Collection<JSFunction> topMethods = JSInheritanceUtil.findTopMethods(method);
    return topMethods.toArray(JSFunction.EMPTY_ARRAY);
  }
}
