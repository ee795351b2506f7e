/*
 * Turns one modifier on for a declaration that owns an attribute list. The change goes through
 * JSAttributeListWrapper: the wrapper is built from the owner, the modifier is overridden on it,
 * and applyTo writes it back. The fix text is built from the element's lower-case description and
 * the lower-cased name of the modifier constant.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.presentable.Capitalization;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds a modifier, like static or abstract, to a declaration.
 */
public class JSInsertModifierFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * The modifier to turn on; its enum name, lower-cased, is the word shown in the fix text.
   */
  @NotNull private final JSAttributeList.ModifierType myModifier;

  public JSInsertModifierFix(@NotNull JSAttributeListOwner owner, @NotNull JSAttributeList.ModifierType modifier) {
    super(owner);
    myModifier = modifier;
  }

  /**
   * The text of a fix that gives the element a modifier, e.g. "Make method 'foo' static".
   */
  @NotNull
  public static String getSetModifierText(@NotNull JSAttributeListOwner element, @NotNull String modifierText) {
    // The description comes lower-case from the presenter so that it reads mid-sentence after
    // "Make".
    return "Make " + new JSNamedElementPresenter(element, Capitalization.LowerCase).describeWithShortName() + " " + modifierText;
  }

  @NotNull
  @Override
  public String getText() {
    final PsiElement element = getStartElement();
    // The constant's name lower-cased, e.g. STATIC gives "static".
    final String modifier = StringUtil.toLowerCase(myModifier.name());
    // When the start element is not an attribute-list owner, the generic family name is shown
    // instead.
    return element instanceof JSAttributeListOwner ? getSetModifierText((JSAttributeListOwner)element, modifier) : getFamilyName();
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Add modifier";
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The cast holds because the constructor accepts only an attribute-list owner as the start
    // element.
    final JSAttributeListOwner owner = (JSAttributeListOwner)startElement;
    final JSAttributeListWrapper wrapper = new JSAttributeListWrapper(owner);
    // The change is made on the wrapper first and reaches the owner only through applyTo, so these
    // two calls must stay in this order.
    wrapper.overrideModifier(myModifier, true);
    wrapper.applyTo(owner);
  }
}
