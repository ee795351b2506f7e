/*
 * Runs Extract Variable for CSS, either from the editor or from a single element. invoke finds a
 * run of selected terms in one value, or else one term or value. extract then asks for a property
 * name and creates a ":root" ruleset at the top of the stylesheet if none exists. It adds the
 * custom property there and puts a var() reference in place of the extracted text. All tree edits
 * run in one write command on the value's file; in unit-test mode the name dialog is skipped and
 * the default name is taken.
 */
package com.intellij.lang.css.refactoring.introduceVariable;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extract Variable for CSS: moves the value under the caret (a term, or the selected terms of one
 * value) into a custom property of the ":root" ruleset and puts "var(--name)" in its place.
 */
public class CssExtractVariableHandler implements RefactoringActionHandler {
  /**
   * Compared with each ruleset's presentable text, and used as the selector when a root ruleset
   * has to be created.
   */
  @NonNls private static final String ROOT_SELECTOR = ":root";

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, @Nullable DataContext dataContext) {
    if (editor == null || file == null) return;
    // With a selection the element at its start is used, else the one at the caret; if nothing is
    // found there, as at the end of the file, the preceding character is tried.
    int start = editor.getSelectionModel().hasSelection() ? editor.getSelectionModel().getSelectionStart() : editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(start);
    if (element == null && start > 0) element = file.findElementAt(start - 1);
    if (element != null && editor.getSelectionModel().hasSelection()) {
      CssTerm first = PsiTreeUtil.getNonStrictParentOfType(element, CssTerm.class);
      // The end offset is exclusive, so end minus one is the last selected character.
      CssTerm last = PsiTreeUtil.getNonStrictParentOfType(file.findElementAt(editor.getSelectionModel().getSelectionEnd() - 1), CssTerm.class);
      // Several selected terms of one value are extracted together, the other terms of the value stay.
      if (first != null && last != null && first != last && first.getParent() instanceof CssTermList && first.getParent() == last.getParent()) {
        // Offsets are made relative to the term list: for a value "1px solid red" starting at 100
        // with "solid red" selected (104 to 113), the range is 4 to 13.
        int valueStart = first.getParent().getTextRange().getStartOffset();
        extract(project, first.getParent(), new TextRange(first.getTextRange().getStartOffset() - valueStart, last.getTextRange().getEndOffset() - valueStart));
        return;
      }
    }
    // Used when there is no selection, when the selection stays within one term, or when its ends
    // lie in different values.
    extract(project, findValue(element), null);
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, @Nullable DataContext dataContext) {
    // Only a single element is handled; any other count does nothing.
    if (elements.length == 1) {
      extract(project, findValue(elements[0]), null);
    }
  }

  /**
   * The term at the element, or the whole value when the element is a value.
   */
  @Nullable
  private static PsiElement findValue(@Nullable PsiElement element) {
    if (element instanceof CssTermList) return element;
    CssTerm term = PsiTreeUtil.getNonStrictParentOfType(element, CssTerm.class);
    // A term outside any declaration gives null, so nothing is extracted.
    return term != null && PsiTreeUtil.getParentOfType(term, CssDeclaration.class) != null ? term : null;
  }

  /**
   * @param selectedTerms the range, within the value (a term list), of the selected terms when only these terms are extracted
   */
  private static void extract(@NotNull Project project, @Nullable PsiElement value, @Nullable TextRange selectedTerms) {
    if (value == null) return;
    CssStylesheet stylesheet = PsiTreeUtil.getParentOfType(value, CssStylesheet.class);
    CssDeclaration declaration = PsiTreeUtil.getParentOfType(value, CssDeclaration.class);
    // A value that is not inside both a stylesheet and a declaration ends the action without any
    // change.
    if (stylesheet == null || declaration == null) return;

    // A value of the color property, for example, proposes --color.
    String defaultName = "--" + declaration.getPropertyName();
    String name = ApplicationManager.getApplication().isUnitTestMode()
                  ? defaultName
                  : Messages.showInputDialog(project, "Custom property name:", "Extract Variable", null, defaultName, null);
    // Cancelling the dialog returns null, which ends the action just like a blank name.
    if (StringUtil.isEmptyOrSpaces(name)) return;
    // A name entered as "main" becomes "--main", and "--main " is trimmed to "--main".
    String propertyName = name.startsWith("--") ? name.trim() : "--" + name.trim();
    // For the range 4 to 13 of "1px solid red" this gives "solid red"; otherwise the whole value,
    // trimmed.
    String valueText = selectedTerms != null ? selectedTerms.substring(value.getText()) : value.getText().trim();

    WriteCommandAction.writeCommandAction(project, value.getContainingFile()).run(() -> {
      CssElementFactory factory = CssElementFactory.getInstance(project);
      CssRuleset root = findRootRuleset(stylesheet);
      if (root == null) {
        // A new, empty root ruleset goes before the first child of the ruleset list, so the
        // property is defined at the top of the stylesheet.
        PsiElement added = stylesheet.getRulesetList().addBefore(factory.createRuleset(ROOT_SELECTOR, "", stylesheet.getLanguage()),
                                                                 stylesheet.getRulesetList().getFirstChild());
        root = added instanceof CssRuleset ? (CssRuleset)added : null;
      }
      // If the inserted element is not a ruleset, no declaration is added and nothing is replaced.
      if (root == null) return;
      root.addDeclaration(propertyName, valueText, null);
      if (selectedTerms != null) {
        // The whole term list is rebuilt from its text with the range replaced, so "1px solid red"
        // becomes "1px var(--border)".
        value.replace(factory.createPropertyValue(selectedTerms.replace(value.getText(), "var(" + propertyName + ")"), stylesheet.getLanguage()));
        return;
      }
      // The reference is parsed as a full value; a term list is swapped for that whole value, and
      // a single term is swapped for its first term so that a term replaces a term.
      CssTermList replacement = factory.createPropertyValue("var(" + propertyName + ")", stylesheet.getLanguage());
      if (value instanceof CssTermList) {
        value.replace(replacement);
      }
      else {
        value.replace(replacement.getTerms()[0]);
      }
    });
  }

  @Nullable
  private static CssRuleset findRootRuleset(@NotNull CssStylesheet stylesheet) {
    for (CssRuleset ruleset : stylesheet.getRulesets()) {
      // A ruleset matches only when its presentable text is exactly ":root".
      if (ROOT_SELECTOR.equals(ruleset.getPresentableText())) return ruleset;
    }
    return null;
  }
}
