/*
 * Quick fix and intention that sets the visibility of the element it was created on, given either
 * an access type or a namespace name. Its menu text reuses the modifier wording built by
 * JSInsertModifierFix, and invoking it hands both values to JSChangeVisibilityUtil. Implementing
 * HighPriorityAction places it near the top of the offered fixes.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSetElementVisibilityFix extends LocalQuickFixAndIntentionActionOnPsiElement implements HighPriorityAction {
  /**
   * For the text, a non-null access type takes precedence over the namespace; invoke passes both
   * along as given.
   */
  private final JSAttributeList.AccessType myVisibility;
  private final String myNamespace;

  public JSSetElementVisibilityFix(@NotNull final JSAttributeListOwner method,
                                   @Nullable JSAttributeList.AccessType visibility,
                                   @Nullable String namespace) {
    super(method);
    myVisibility = visibility;
    myNamespace = namespace;
  }

  @Override
  @NotNull
  public String getText() {
    // The start element is null once the element it pointed to is gone, and the text is then
    // empty.
    final JSAttributeListOwner myClassOrMethod = (JSAttributeListOwner)getStartElement();
    if (myClassOrMethod == null) return "";

    return JSInsertModifierFix.getSetModifierText(myClassOrMethod,
                                                  myVisibility != null ? JSFormatUtil.formatVisibility(myVisibility, myClassOrMethod)
                                                                       : myNamespace
                                                  );
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("javascript.fix.visibility.family");
  }

  @Override
  public void invoke(@NotNull final Project project,
                     @NotNull final PsiFile file,
                     @Nullable("is null when called from inspection") final Editor editor,
                     @NotNull final PsiElement startElement,
                     @NotNull final PsiElement endElement) {
    // The editor is null when run from an inspection, and this method does not use it.
    JSChangeVisibilityUtil.setVisibility((JSAttributeListOwner)startElement, myVisibility, myNamespace);
  }
}
