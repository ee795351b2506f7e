/*
 * Builds the base for intentions that quote or unquote JavaScript object-literal property names,
 * leaving the actual edit and its check to subclasses through getActionName and canPerformAction.
 * isAvailable gathers the target properties, sets a singular or plural label from their count, and
 * asks the subclass whether it can act. Without a selection, the target comes from the caret: its
 * property, a literal's braces, or a literal ending the previous sibling. With a selection, the
 * object literals in a range widened around it are traversed, and only properties that intersect
 * the selection itself are kept.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class JSQuoteUnquotePropertiesIntentionBase extends JavaScriptIntention {

  /**
   * Supplies the verb that is inserted into both the singular and plural bundle messages used for
   * the label and the family name.
   */
  protected abstract String getActionName();

  /**
   * Receives the properties gathered for the caret or selection, which may be empty, and decides
   * whether the intention is offered.
   */
  protected abstract boolean canPerformAction(Collection<JSProperty> props, Project project);

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!super.isAvailable(project, editor, element)) {
      return false;
    }
    // The label is chosen before availability is decided, so an empty or rejected collection still
    // sets the plural text.
    final Collection<JSProperty> props = collectProperties(element, editor);
    if (props.size() == 1) {
      setText(JSBundle.message("js.quote.unquote.intention.singular", getActionName()));
    } else {
      setText(JSBundle.message("js.quote.unquote.intention.plural", getActionName()));
    }
    return canPerformAction(props, project);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.quote.unquote.intention.plural", getActionName());
  }


  @NotNull
  protected static Collection<JSProperty> collectProperties(PsiElement element, Editor editor) {
    if (!editor.getSelectionModel().hasSelection()) {
      // A caret on a token directly inside a property, such as its name, yields just that
      // property.
      final PsiElement elementParent = element.getParent();
      final JSProperty property = ObjectUtils.tryCast(elementParent, JSProperty.class);
      if (property != null) {
        return Collections.singletonList(property);
      }
      final IElementType type = PsiUtilCore.getElementType(element);
      // On either brace of an object literal, every property of that literal and of the literals
      // nested inside it is taken.
      if (type == JSTokenTypes.LBRACE || type == JSTokenTypes.RBRACE) {
        final JSObjectLiteralExpression objectLiteralExpression = ObjectUtils.tryCast(elementParent, JSObjectLiteralExpression.class);
        if (objectLiteralExpression != null) {
          return collectLiteralProperties(objectLiteralExpression);
        }
      }

      // Otherwise the caret may sit just after a construct whose last child is an object literal,
      // and that literal's properties are used.
      final PsiElement sibling = element.getPrevSibling();
      if (sibling != null) {
        final JSObjectLiteralExpression expr = ObjectUtils.tryCast(sibling.getLastChild(), JSObjectLiteralExpression.class);
        if (expr != null) {
          return collectLiteralProperties(expr);
        }
      }
      // No match gives an empty list, which canPerformAction receives like any other result.
      return ContainerUtil.emptyList();
    }

    int selectionStart = editor.getSelectionModel().getSelectionStart();
    int selectionEnd = editor.getSelectionModel().getSelectionEnd();
    // The unwidened selection is kept for the intersection test; the widened range only decides
    // which literals are traversed, so a literal the selection merely enters is still visited, but
    // only its properties that touch the selection are kept.
    TextRange selectionRange = new TextRange(selectionStart, selectionEnd);
    final List<JSProperty> allProps = new ArrayList<>();
    SyntaxTraverser.psiTraverser(element.getContainingFile()).onRange(fixRange(selectionStart, selectionEnd, element.getContainingFile())).filter(JSObjectLiteralExpression.class)
      .forEach(e -> collectPassingProperties(e, selectionRange, allProps));
    return allProps;
  }

  // Widens the selection so that object literals at its bounds are covered entirely.
  @NotNull
  private static TextRange fixRange(int selectionStart, int selectionEnd, PsiFile file) {
    final PsiElement start = file.findElementAt(selectionStart);
    if (start != null) {
      final JSObjectLiteralExpression parentOfType = PsiTreeUtil.getParentOfType(start, JSObjectLiteralExpression.class);
      if (parentOfType != null) {
        // The start moves one character before the enclosing literal's text offset, clamped at
        // zero; for example, a literal at offset 5 moves a start of 10 back to 4.
        final int offset = parentOfType.getTextOffset();
        selectionStart = (offset == 0 ? 0 : offset - 1);
      }
    }
    final PsiElement end = file.findElementAt(selectionEnd);
    if (end != null) {
      final JSObjectLiteralExpression parentOfType = PsiTreeUtil.getParentOfType(end, JSObjectLiteralExpression.class);
      if (parentOfType != null) {
        // The end moves one past the enclosing literal's end offset, so a literal ending at 30
        // gives 31.
        selectionEnd = parentOfType.getTextRange().getEndOffset() + 1;
      }
    }
    return new TextRange(selectionStart, selectionEnd);
  }

  /**
   * Appends to the shared list instead of replacing it, so each literal visited by the traversal
   * adds the properties that pass the test.
   */
  private static void collectPassingProperties(JSObjectLiteralExpression startLiteral, TextRange selectionRange, List<JSProperty> allProps) {
    for (JSProperty property : collectLiteralProperties(startLiteral)) {
      if (selectionRange.intersects(property.getTextRange())) {
        allProps.add(property);
      }
    }
  }

  @NotNull
  protected static Collection<JSProperty> collectLiteralProperties(JSObjectLiteralExpression startLiteral) {
    // The traverser also visits the root literal, so its direct properties are collected by it;
    // nested literals contribute theirs too.
    List<JSProperty> allProps = new ArrayList<>();
    SyntaxTraverser.psiTraverser(startLiteral).filter(JSObjectLiteralExpression.class).forEach(l ->  ContainerUtil.addAll(allProps, l.getProperties()));
    return allProps;
  }
}
