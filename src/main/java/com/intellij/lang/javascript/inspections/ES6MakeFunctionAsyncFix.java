/*
 * Quick fix that adds the `async` modifier to a JavaScript function and then rebuilds the function
 * from its own text. The constructor computes the label once from the function's name. `invoke`
 * rewrites the attribute list through a `JSAttributeListWrapper`, then reparses the updated text
 * in a context that matches where the function sits (class member, object-literal property,
 * function expression or plain source element) and swaps the new node in for the old one.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MakeFunctionAsyncFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Computed once in the constructor, so the label keeps the name the function had when the fix
   * was created.
   */
  private final String myText;

  public ES6MakeFunctionAsyncFix(@NotNull JSFunction element) {
    super(element);
    myText = getQuickFixText(element);
  }

  @NotNull
  @Override
  public String getText() {
    return myText;
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.possibly.async.function.quick.fix.family.name");
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The cast relies on the constructor having passed a `JSFunction` to `super`, which makes it
    // the start element here.
    final JSFunction function = (JSFunction)startElement;

    final JSAttributeList li = function.getAttributeList();
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(li);
    // The wrapper only records that ASYNC is turned on; `applyTo` is what writes the modifier into
    // the function.
    wrapper.overrideModifier(JSAttributeList.ModifierType.ASYNC, true);
    wrapper.applyTo(function);

    // Reparses the function's current text, which now includes `async`, and replaces the old node
    // with the result.
    function.replace(psiFromText(function, function.getText()));
  }

  /**
   * Picks a parse context so the text parses back into the same kind of element the function was;
   * the order matters, since a class member is tested before the function's own kind.
   */
  private static PsiElement psiFromText(@NotNull JSFunction context, @NotNull String text) {
    if (context.getParent() instanceof JSClass) {
      return JSChangeUtil.createClassMemberPsiFromTextWithContext(text, context, PsiElement.class);
    }
    if (context instanceof JSFunctionProperty) {
      // A property such as `async foo() {}` is not valid on its own, so it is wrapped as `{async
      // foo() {}}` and the object literal's first and only property is taken out.
      return JSPsiElementFactory.createJSExpression("{" + text + "}", context, JSObjectLiteralExpression.class)
        .getFirstProperty();
    }
    if (context instanceof JSFunctionExpression) {
      return JSPsiElementFactory.createJSExpression(text, context);
    }

    // Any other function, such as a declaration, is parsed as a source element.
    return JSPsiElementFactory.createJSSourceElement(text, context);
  }

  @NotNull
  private static String getQuickFixText(@NotNull JSFunction function) {
    final String name = function.getName();
    // Anonymous functions have no name to show, so the family name serves as the label.
    return name != null ? JSBundle.message("js.possibly.async.function.quick.fix", name) :
                          JSBundle.message("js.possibly.async.function.quick.fix.family.name");
  }
}
