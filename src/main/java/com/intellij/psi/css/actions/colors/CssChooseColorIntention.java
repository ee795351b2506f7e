/*
 * Offers a high-priority intention that edits a CSS color in place: when the element at the caret
 * yields a color term whose color CssPsiColorUtil can read, it opens a color chooser seeded with
 * that color. The chosen color is converted back to the declaration type taken from the original
 * term and written over the element. invoke and isAvailable both locate the term through
 * getPossibleColorTerm, and the public static changeColorWithPicker can also be called directly.
 * The PSI edit runs inside its own write command, so the intention does not start in a write
 * action.
 */
package com.intellij.psi.css.actions.colors;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.css.util.CssPsiUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.browse.ColorDeclarationType;
import com.intellij.psi.css.impl.util.CssPsiColorUtil;
import com.intellij.ui.ColorChooser;
import com.intellij.ui.ColorPickerListener;
import com.intellij.ui.ColorPickerListenerFactory;
import com.intellij.util.IncorrectOperationException;

import java.awt.Color;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssChooseColorIntention extends CssColorIntentionBase implements Iconable, HighPriorityAction {
  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element)
    throws IncorrectOperationException {
    // A missing term or unreadable color ends the action silently, mirroring the checks in
    // isAvailable.
    final PsiElement colorTerm = getPossibleColorTerm(element);
    if (colorTerm != null) {
      final Color color = CssPsiColorUtil.getColor(colorTerm);
      if (color != null) {
        changeColorWithPicker(editor,
                              color,
                              ColorDeclarationType.fromColorTerm(colorTerm),
                              colorTerm);
      }
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // The base class checks run first; only then is the color term looked up and parsed.
    if (!super.isAvailable(project, editor, element)) {
      return false;
    }

    PsiElement colorTerm = getPossibleColorTerm(element);
    if (colorTerm != null) {
      // Offered only where the color parses, so invoke never opens the chooser on text it could
      // not seed.
      return CssPsiColorUtil.getColor(colorTerm) != null;
    }
    return false;
  }

  @NotNull
  @Override
  public String getText() {
    return getFamilyName();
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return CssBundle.message("css.intentions.color.change");
  }

  public static void changeColorWithPicker(@Nullable final Editor editor,
                                           @NotNull final Color color,
                                           @NotNull final ColorDeclarationType type,
                                           @Nullable final PsiElement element) {
    // The editor supplies both the project and the parent component for the dialog, so without it
    // nothing is shown.
    if (editor == null) {
      return;
    }
    if (element == null || !element.isValid()) {
      return;
    }

    final List<ColorPickerListener> listeners = ColorPickerListenerFactory.createListenersFor(element);
    // A null result, as when no color is chosen, leaves the document unchanged at the check below.
    Color newColor = ColorChooser.chooseColor(editor.getProject(), editor.getComponent(),
                                               CssBundle.message("css.choose.color.dialog.title"),
                                               color, true, listeners, true);

    if (newColor != null) {
      // The new color is rendered as text in the original declaration type before replacing the
      // element.
      changeColor(editor, CssPsiColorUtil.convertTo(type, newColor), element);
    }
  }

  private static void changeColor(@NotNull final Editor editor, @NotNull final String hexColor, @Nullable final PsiElement element) {
    if (element == null || !element.isValid()) {
      return;
    }

    final Project project = element.getProject();
    // The dialog has already closed by now, so the project, editor or element may have changed
    // meanwhile; the command is tied to the element's file.
    WriteCommandAction.runWriteCommandAction(project, "Update CSS color", null, () -> {
      if (project.isDisposed() || editor.isDisposed()) {
        return;
      }

      // Pending document edits are committed first so the validity check and replace see
      // up-to-date PSI.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      if (!element.isValid()) {
        return;
      }

      final CssElementFactory elementFactory = CssElementFactory.getInstance(project);
      final CssTermList termList = elementFactory.createPropertyValue(hexColor, CssPsiUtil.getStylesheetLanguage(element));
      // The replacement matches the element's level: a term list is swapped whole, a single term
      // gets the parsed list's first child, and any deeper element gets the first child of that
      // first child.
      if (element instanceof CssTermList) {
        element.replace(termList);
      }
      else if (element instanceof CssTerm) {
        element.replace(termList.getFirstChild());
      }
      else {
        final PsiElement term = termList.getFirstChild();
        element.replace(term.getFirstChild());
      }
    }, element.getContainingFile());
  }

  @Override
  public Icon getIcon(@IconFlags int flags) {
    return AllIcons.Actions.Colors;
  }

  @Override
  public boolean startInWriteAction() {
    // False because a modal chooser is shown before the edit, which opens its own write command.
    return false;
  }
}
