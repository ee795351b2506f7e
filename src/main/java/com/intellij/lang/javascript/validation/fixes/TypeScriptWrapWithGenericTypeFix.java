/*
 * Quick fix that replaces a TypeScript type node with a type built from its text wrapped as the
 * argument of the generic type named in myType; for example, `Foo` with "Array" becomes
 * `Array<Foo>`. getText shows the wrapper with "<...>", and invoke performs the replacement.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class TypeScriptWrapWithGenericTypeFix extends LocalQuickFixOnPsiElement implements HighPriorityAction {
  private final String myType;

  public TypeScriptWrapWithGenericTypeFix(@NotNull String type, @NotNull TypeScriptType expression) {
    super(expression);
    myType = type;
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("javascript.insert.generic.wrapper.fix.family.name");
  }

  @Override
  @NotNull
  public String getText() {
    return JSBundle.message("javascript.insert.wrapper.fix.text", myType + "<...>");
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // The new type is parsed from text in the context of the old node and then takes that node's
    // place in the tree.
    startElement.replace(JSPsiElementFactory.createTypeScriptType(myType + "<" + startElement.getText() + ">", startElement));
  }
}
