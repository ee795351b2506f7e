/*
 * Resolves the caret or a selected element to the function whose signature should change and opens
 * the dialog for it. Both invoke methods go through findTargetMember and then invokeOnElement.
 * invokeOnElement rejects anything that is not a function, moves a declared function up to the top
 * method it overrides, and stops without a message for library or read-only code before showing
 * the dialog.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts Change Signature for the function at the caret, the function called at the caret, or the
 * constructor of the class at the caret. An overriding method is changed through the method it
 * overrides, so the whole hierarchy keeps one signature.
 */
public class JSChangeSignatureHandler implements ChangeSignatureHandler {
  @Nullable
  @Override
  public PsiElement findTargetMember(@NotNull PsiFile file, @NotNull Editor editor) {
    int offset = editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(offset);
    // With the caret just after a name, e.g. at the end of "foo" before a space or at the end of
    // the file, the element at the offset is whitespace or null, so the character before it is
    // tried. At offset 0 there is no such character.
    if ((element == null || element instanceof PsiWhiteSpace) && offset > 0) element = file.findElementAt(offset - 1);
    return element != null ? findTargetMember(element) : null;
  }

  @Nullable
  @Override
  public PsiElement findTargetMember(@NotNull PsiElement element) {
    // a call (or "new"): the function, or the constructor of the class, called
    JSCallExpression call = PsiTreeUtil.getParentOfType(element, JSCallExpression.class, false);
    JSExpression callee = call != null ? call.getMethodExpression() : null;
    // The call branch applies only when the element lies inside the callee, e.g. on "Foo" in "new
    // Foo()", which gives the class constructor. For "bar" in "foo(bar)" the call is skipped and
    // the enclosing function or class is used; so is any callee that resolves to something else.
    if (callee instanceof JSReferenceExpression && PsiTreeUtil.isAncestor(callee, element, false)) {
      PsiElement resolved = ((JSReferenceExpression)callee).resolve();
      if (resolved instanceof JSFunction) return resolved;
      if (resolved instanceof JSClass) return ((JSClass)resolved).getConstructor();
      // For "var f = function(a) {}" a call "f()" leads to the function expression, so its
      // parameters are the ones that change.
      if (resolved instanceof JSVariable && ((JSVariable)resolved).getInitializer() instanceof JSFunctionExpression) {
        return ((JSVariable)resolved).getInitializer();
      }
    }
    // Since the search includes the element itself, a function element is its own target; a null
    // constructor falls through to the not-found hint in invokeOnElement.
    JSFunction function = PsiTreeUtil.getParentOfType(element, JSFunction.class, false);
    if (function != null) return function;
    JSClass clazz = PsiTreeUtil.getParentOfType(element, JSClass.class, false);
    return clazz != null ? clazz.getConstructor() : null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    if (editor == null || file == null) return;
    invokeOnElement(project, editor, findTargetMember(file, editor));
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    // No selection or several selected elements end the action silently.
    if (elements.length != 1) return;
    invokeOnElement(project, null, findTargetMember(elements[0]));
  }

  private void invokeOnElement(@NotNull Project project, @Nullable Editor editor, @Nullable PsiElement target) {
    String title = RefactoringBundle.message("changeSignature.refactoring.name");
    // instanceof is false for null, so a missing target also shows the hint.
    if (!(target instanceof JSFunction)) {
      CommonRefactoringUtil.showErrorHint(project, editor, getTargetNotFoundMessage(), title, null);
      return;
    }
    JSFunction function = (JSFunction)target;
    if (function instanceof JSFunctionExpression && !canRefactorFunctionExpression((JSFunctionExpression)function, true)) {
      CommonRefactoringUtil.showErrorHint(project, editor, getTargetNotFoundMessage(), title, null);
      return;
    }
    // When nothing is overridden, findTopOverriddenMethod gives null and the function itself stays
    // the target; function expressions never take this step.
    if (!(function instanceof JSFunctionExpression) && JSInheritanceUtil.canHaveSuperMethod(function)) {
      JSFunction top = JSInheritanceUtil.findTopOverriddenMethod(function);
      if (top != null) function = top;
    }
    if (JSProjectUtil.isInLibrary(function) || !CommonRefactoringUtil.checkReadOnlyStatus(project, function)) return;
    new JSChangeSignatureDialog(function, false, function).show();
  }

  /**
   * A function expression has its signature changed when it can be found by a name: it
   * initializes a variable or property, or is assigned to a definition. With
   * {@code allowAnonymous} any other function expression (e.g. a callback) is accepted too; then
   * only its declaration changes.
   */
  public static boolean canRefactorFunctionExpression(@NotNull JSFunctionExpression function, boolean allowAnonymous) {
    // Examples: "var f = function() {}" and "{f: function() {}}" pass by their parent, "a.f =
    // function() {}" passes when the left side is a definition expression, and "foo(function()
    // {})" passes only with allowAnonymous.
    PsiElement parent = function.getParent();
    if (parent instanceof JSVariable || parent instanceof JSProperty) return true;
    if (parent instanceof JSAssignmentExpression) {
      return ((JSAssignmentExpression)parent).getLOperand() instanceof JSDefinitionExpression;
    }
    return allowAnonymous;
  }

  @Nullable
  @Override
  public String getTargetNotFoundMessage() {
    return "The caret should be positioned at the name of the function to be refactored";
  }
}
