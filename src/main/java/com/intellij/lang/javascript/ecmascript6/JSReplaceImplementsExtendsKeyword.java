/*
 * Provides a fix that turns an implements clause into an extends clause. It copies the text after
 * the keyword into a dummy interface, parses it, and swaps the parsed extends list in for the
 * original element.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSReplaceImplementsExtendsKeyword extends FixAndIntentionAction {

  public JSReplaceImplementsExtendsKeyword(@NotNull JSReferenceList list) {
    registerElementRefForFix(list, null);
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return JSBundle.message("replace.implements.keyword.fix.name");
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @Override
  protected void applyFix(Project project, PsiElement element, PsiFile file, Editor editor) {
    if (element == null) return;
    String text = element.getText();
    if (text == null) return;
    ASTNode implementsKeyword = element.getNode().findChildByType(JSTokenTypes.IMPLEMENTS_KEYWORD);
    if (implementsKeyword == null) return;
    // The keyword is a direct child, so its offset in its parent is an offset into this element's
    // text. For "implements B, C" the remainder is " B, C", and the leading space is harmless
    // inside the dummy.
    String referenceListText = text.substring(implementsKeyword.getPsi().getStartOffsetInParent() + implementsKeyword.getTextLength());
    String dummy = "interface A extends " + referenceListText + " {}";
    JSClass instance = JSPsiElementFactory.createJSClass(dummy, element);
    JSReferenceList list = instance.getExtendsList();
    if (list == null) return;
    // The extends list is copied out of the throwaway class; if parsing gives no extends list, the
    // original is left unchanged.
    element.replace(list);
  }
}
