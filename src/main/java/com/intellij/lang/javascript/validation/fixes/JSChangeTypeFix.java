package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Sets the declared type of a variable or parameter, or the return type of a function, to the
 * type the usage needs.
 */
public class JSChangeTypeFix extends LocalQuickFixAndIntentionActionOnPsiElement implements HighPriorityAction {
  /**
   * The type text is written into the declaration as given and also fills the fix text.
   */
  @NotNull private final String myType;
  @NotNull private final String myMessageKey;

  /**
   * @param messageKey the key of the fix text, with the name of the element and the type as
   *                   parameters
   */
  public JSChangeTypeFix(@NotNull JSNamedElement element, @NotNull String type,
                         @NotNull @PropertyKey(resourceBundle = JSBundle.BUNDLE) String messageKey) {
    super(element);
    myType = type;
    myMessageKey = messageKey;
  }

  @NotNull
  @Override
  public String getText() {
    final PsiElement element = getStartElement();
    // The start element is fetched anew each time and may no longer be a named element. An empty
    // name then keeps the type in its place among the message arguments.
    final String name = element instanceof JSNamedElement ? ((JSNamedElement)element).getName() : null;
    // The name is passed first and the type second, in the order the message key expects.
    return JSBundle.message(myMessageKey, name != null ? name : "", myType);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("javascript.fix.change.type.family.name");
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Only a named element can take a declared type. Any other element is left unchanged.
    if (startElement instanceof JSNamedElement) {
      JSRefactoringUtil.setType((JSNamedElement)startElement, myType);
    }
  }
}
