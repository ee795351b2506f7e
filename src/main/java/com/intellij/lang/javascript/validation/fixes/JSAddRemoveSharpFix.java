/*
 * Renames a member reference to or from its #private form. It rebuilds the text from the qualifier
 * and the new name and replaces the reference with the parsed result. The text shown for the fix
 * is worked out from the current name each time it is asked for.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a member reference into one to a #private member (this.x to this.#x), or back.
 */
public class JSAddRemoveSharpFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * True adds the "#"; false strips it.
   */
  private final boolean myAddSharp;

  public JSAddRemoveSharpFix(@NotNull JSReferenceExpression reference, boolean addSharp) {
    super(reference);
    myAddSharp = addSharp;
  }

  @NotNull
  @Override
  public String getText() {
    final PsiElement element = getStartElement();
    final String name = element instanceof JSReferenceExpression ? ((JSReferenceExpression)element).getReferenceName() : null;
    // When the start element is gone, or is no longer a reference with a name, the family name is
    // shown.
    if (name == null) return getFamilyName();
    return myAddSharp ? "Change to '#" + name + "'" : "Change to '" + name.substring(name.startsWith("#") ? 1 : 0) + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return myAddSharp ? "Use the private name" : "Use the public name";
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    final JSReferenceExpression reference = (JSReferenceExpression)startElement;
    final String name = reference.getReferenceName();
    if (name == null) return;
    // Applying the fix twice changes nothing more: "x" becomes "#x" and "#x" becomes "x", while
    // adding keeps "#x" and removing keeps "x" as they are.
    final String newName = myAddSharp ? (name.startsWith("#") ? name : "#" + name) : (name.startsWith("#") ? name.substring(1) : name);
    final JSExpression qualifier = reference.getQualifier();
    // The qualifier's text is joined to the new name with a plain ".".
    final String text = qualifier != null ? qualifier.getText() + "." + newName : newName;
    reference.replace(JSPsiElementFactory.createJSExpression(text, reference));
  }
}
