package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * The annotator of the dialects with declared types and interfaces: on top of the common checks, an
 * interface declares its members only, so its methods have no bodies and its fields no values.
 */
public class TypedJSAnnotatingVisitor extends JSAnnotatingVisitor {
  public TypedJSAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    super(psiElement, holder);
  }

  @Override
  protected void checkFunctionDeclaration(@NotNull JSFunction node) {
    final JSBlockStatement body = node.getBlock();
    // The whole body is marked as the error. The common function checks still run afterwards.
    if (body != null && isInterfaceMember(node)) {
      myProblemReporter.registerGenericError(body, "A method of an interface cannot have a body");
    }
    super.checkFunctionDeclaration(node);
  }

  @Override
  public void visitJSVariable(JSVariable variable) {
    // Only the initializer is marked, not the field name.
    if (variable.getInitializer() != null && isInterfaceMember(variable)) {
      myProblemReporter.registerGenericError(variable.getInitializer(), "A field of an interface cannot have an initializer");
    }
    super.visitJSVariable(variable);
  }

  private static boolean isInterfaceMember(@NotNull PsiElement member) {
    PsiElement parent = member.getParent();
    // Fields stand in a variable statement inside the class.
    if (member instanceof JSVariable && parent != null) parent = parent.getParent();
    // Only direct members count. A local variable inside an interface method has a function above
    // it, not the class.
    return parent instanceof JSClass && ((JSClass)parent).isInterface();
  }
}
