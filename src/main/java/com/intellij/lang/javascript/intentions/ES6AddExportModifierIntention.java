/*
 * Offers the export modifier for a module-level declaration in two ways: as an editor intention
 * found from the caret, and as a quick fix bound to one declaration through createFixForElement.
 * Both paths run the same two steps. getExportTarget picks the node that must carry the modifier
 * and rejects declarations that cannot or need not be exported. addExportModifier then rewrites
 * that node's attribute list. The intention's shown text is mutable state, refreshed by each
 * successful isAvailable call.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the export modifier to a module-level declaration (a class, function, variable statement or
 * TypeScript declaration) under the caret. The same change is offered as a quick fix for an import
 * that names a declaration the module does not export.
 */
public class ES6AddExportModifierIntention extends JavaScriptIntention {

  public ES6AddExportModifierIntention() {
    // Until isAvailable finds a declaration, the text is the generic family name; afterwards it
    // names the declaration.
    setText(getFamilyName());
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("es6.add.export.modifier.family.name");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;
    final JSNamedElement named = findParentNamedElement(element, JSNamedElement.class);
    // The name is required because the shown text is built from it, and a null target means
    // nothing exportable was found.
    if (named == null || named.getName() == null || getExportTarget(named) == null) return false;
    // The text is stored on this instance, so it reflects the declaration from the most recent
    // successful availability check.
    setText(getText(named));
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final JSNamedElement named = findParentNamedElement(element, JSNamedElement.class);
    if (named == null) return;
    // The target is derived again rather than reused from isAvailable, so a declaration that got
    // exported meanwhile yields null and receives no second modifier.
    final JSAttributeListOwner target = getExportTarget(named);
    if (target != null) addExportModifier(target);
  }

  /**
   * The fix that exports the given declaration, for references that resolve to it but cannot import it.
   */
  @NotNull
  public static LocalQuickFix createFixForElement(@NotNull JSNamedElement element) {
    return new AddExportModifierFix(element);
  }

  @NotNull
  private static String getText(@NotNull JSNamedElement element) {
    return JSBundle.message("es6.add.export.modifier.text", element.getName());
  }

  /**
   * The declaration that takes the modifier: the statement of a variable, the element itself
   * otherwise. Null when it cannot be exported: not directly in a module, file or namespace body,
   * outside the ES6 and TypeScript dialects, or exported already.
   */
  @Nullable
  private static JSAttributeListOwner getExportTarget(@NotNull JSNamedElement element) {
    // A variable cannot take a modifier itself, so its statement does: for "let a = 1, b = 2"
    // under the caret at a, the whole statement becomes exported, b included.
    final PsiElement declaration = element instanceof JSVariable ? ((JSVariable)element).getStatement() : element;
    if (declaration == null || !ES6PsiUtil.isElementCanBeExported(declaration)) return null;
    if (!ES6PsiUtil.isExportScope(declaration.getParent())) return null;
    if (!DialectDetector.isES6(declaration) && !DialectDetector.isTypeScript(declaration)) return null;

    // The cast relies on every declaration passing the checks above being an attribute-list owner.
    final JSAttributeListOwner owner = (JSAttributeListOwner)declaration;
    final JSAttributeList attributeList = owner.getAttributeList();
    // A declaration with no attribute list has no modifiers at all, so it counts as not exported
    // yet.
    if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.EXPORT)) return null;
    return owner;
  }

  private static void addExportModifier(@NotNull JSAttributeListOwner owner) {
    // The wrapper is built from the owner, only the export flag is changed on it, and applyTo
    // writes the result back onto the same owner.
    final JSAttributeListWrapper wrapper = new JSAttributeListWrapper(owner);
    wrapper.overrideModifier(JSAttributeList.ModifierType.EXPORT, true);
    wrapper.applyTo(owner);
  }

  private static class AddExportModifierFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private final String myText;

    AddExportModifierFix(@NotNull JSNamedElement element) {
      super(element);
      // The text is computed once, from the name the declaration has when the fix is created.
      myText = ES6AddExportModifierIntention.getText(element);
    }

    @NotNull
    @Override
    public String getText() {
      return myText;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("es6.add.export.modifier.family.name");
    }

    @Override
    public boolean isAvailable(@NotNull Project project,
                               @NotNull PsiFile file,
                               @NotNull PsiElement startElement,
                               @NotNull PsiElement endElement) {
      // The start element is the declaration the fix was created for; the same target checks run
      // again, so the fix is no longer offered once the declaration is exported.
      return startElement instanceof JSNamedElement && getExportTarget((JSNamedElement)startElement) != null;
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The same guard as availability, since invoke does not rely on isAvailable having been
      // called first.
      if (!(startElement instanceof JSNamedElement)) return;
      final JSAttributeListOwner target = getExportTarget((JSNamedElement)startElement);
      if (target != null) addExportModifier(target);
    }
  }
}
