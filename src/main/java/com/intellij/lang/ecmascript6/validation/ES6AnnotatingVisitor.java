/*
 * Extra checks for ES6 modules on top of the typed JavaScript annotator. A with statement is
 * reported only in files whose module status is ES6, since module code is strict. A named default
 * binding is reported when an earlier import in the same export scope already binds that name.
 * Each visit method calls its super method after its own check, so the base checks still run.
 */
package com.intellij.lang.ecmascript6.validation;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.validation.TypedJSAnnotatingVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The annotator of ES6 modules: module code is strict, so it has no with statements, and the
 * default imports of a module must not bind one name twice.
 */
public class ES6AnnotatingVisitor extends TypedJSAnnotatingVisitor {
  public ES6AnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    super(psiElement, holder);
  }

  @Override
  public void visitJSWithStatement(@NotNull JSWithStatement node) {
    PsiFile file = node.getContainingFile();
    // Plain scripts and files that are not JSFile are not reported; only ES6 module files are.
    if (file instanceof JSFile && ((JSFile)file).getModuleStatus() == JSFile.ModuleStatus.ES6) {
      // The error is placed on the first child, i.e. the with keyword, and not on the whole
      // statement.
      myProblemReporter.registerGenericError(node.getFirstChild(), "A 'with' statement is not allowed in the strict code of a module");
    }
    super.visitJSWithStatement(node);
  }

  @Override
  public void visitES6ImportedBinding(@NotNull ES6ImportedBinding importedBinding) {
    String name = importedBinding.getName();
    // A binding that has no name yet is skipped, since there is nothing to compare.
    if (name != null && isBoundBefore(name, importedBinding)) {
      myProblemReporter.registerGenericError(importedBinding, "Duplicate import '" + name + "'");
    }
    super.visitES6ImportedBinding(importedBinding);
  }

  /**
   * Whether an import of the module, before the binding, already binds the name.
   */
  private static boolean isBoundBefore(@NotNull String name, @NotNull ES6ImportedBinding binding) {
    // Walks the import declarations directly under the export scope in source order, and the
    // bindings of each in turn. Reaching the binding itself returns false, so only the later of
    // two equal names is reported. For "import a from 'x'; import a from 'y';" the first a meets
    // itself and passes, and the second a finds the first and gets the error.
    PsiElement scope = ES6PsiUtil.getExportScope(binding);
    for (ES6ImportDeclaration declaration : PsiTreeUtil.getStubChildrenOfTypeAsList(scope, ES6ImportDeclaration.class)) {
      for (ES6ImportedBinding other : declaration.getImportedBindings()) {
        if (other == binding) return false;
        if (name.equals(other.getName())) return true;
      }
    }
    return false;
  }
}
