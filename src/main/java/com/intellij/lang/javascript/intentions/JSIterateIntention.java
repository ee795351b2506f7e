/*
 * Wraps a statement-level iterable expression in a live template from the JavaScript group:
 * "itera" for async iterables, "iter" otherwise. isAvailable runs only in ES6 or TypeScript files.
 * It finds the expression through getIterableExpression from the selection or the caret, checks
 * that the template exists and is active, and stores the matching menu text in myText for getText.
 * invoke repeats the search, selects the expression and runs the template on it. The Boolean in
 * each returned pair marks async-iterable types and drives both the template choice and the text.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.template.impl.InvokeTemplateAction;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.HashSet;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIterateIntention extends JavaScriptIntention {
  /**
   * Written by isAvailable and read by getText, so the text shown depends on the last availability
   * check made on this instance.
   */
  private String myText = JSBundle.message("js.iterate");

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    SelectionModel selectionModel = editor.getSelectionModel();
    Pair<JSExpression, Boolean> iterableExpression = getIterableExpression(editor, element.getContainingFile());
    // invoke assumes isAvailable succeeded for the same editor state, so neither the expression
    // nor the template can be null here.
    assert iterableExpression != null;
    TextRange textRange = iterableExpression.first.getTextRange();
    selectionModel.setSelection(textRange.getStartOffset(), textRange.getEndOffset());
    TemplateImpl template = getTemplate(iterableExpression.second);
    assert template != null;
    new InvokeTemplateAction(template, editor, project, new HashSet<>()).perform();
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.iterate");
  }

  @Nullable
  private static TemplateImpl getTemplate(boolean iteration) {
    // Returns null when no template with that name is registered in the group.
    return TemplateSettings.getInstance().getTemplate(iteration ? "itera" : "iter", "JavaScript");
  }

  @NotNull
  @Override
  public String getText() {
    return myText;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!(DialectDetector.isES6(element) || DialectDetector.isTypeScript(element))) return false;

    Pair<JSExpression, Boolean> expression = getIterableExpression(editor, element.getContainingFile());
    if (expression == null || expression.first == null) return false;
    TemplateImpl template = getTemplate(expression.second);
    if (template == null || template.isDeactivated()) return false;
    // The async flag picks the menu text to match the template isAvailable just checked.
    myText = expression.second ? JSBundle.message("js.iterate.async") : JSBundle.message("js.iterate");
    return true;
  }

  @Nullable
  private static JSExpression getCommonExpression(PsiElement elementAtStart, PsiElement elementAtEnd) {
    // Takes the nearest common ancestor of both ends if it is an expression, else that ancestor's
    // parent if it is one, else null.
    PsiElement commonParent = PsiTreeUtil.findCommonParent(elementAtStart, elementAtEnd);
    if (commonParent instanceof JSExpression) {
      return (JSExpression)commonParent;
    }
    else if (commonParent != null && commonParent.getParent() instanceof JSExpression) {
      return (JSExpression)commonParent.getParent();
    }
    return null;
  }

  @Nullable
  private static Pair<JSExpression, Boolean> getIterableExpression(Editor editor, PsiFile psiFile) {
    SelectionModel selectionModel = editor.getSelectionModel();
    if (selectionModel.hasSelection()) {
      PsiElement elementAtStart = psiFile.findElementAt(selectionModel.getSelectionStart());
      // The selection end offset is exclusive, so the element at end minus one is the last
      // selected character.
      PsiElement elementAtEnd = psiFile.findElementAt(selectionModel.getSelectionEnd() - 1);
      // Whitespace or comments at either edge are skipped inward, forward from the start and
      // backward from the end. A selection holding only these yields null.
      if (elementAtStart == null || elementAtStart instanceof PsiWhiteSpace || elementAtStart instanceof PsiComment) {
        elementAtStart = PsiTreeUtil.skipWhitespacesAndCommentsForward(elementAtStart);
        if (elementAtStart == null) return null;
      }
      if (elementAtEnd == null || elementAtEnd instanceof PsiWhiteSpace || elementAtEnd instanceof PsiComment) {
        elementAtEnd = PsiTreeUtil.skipWhitespacesAndCommentsBackward(elementAtEnd);
        if (elementAtEnd == null) return null;
      }

      JSExpression commonExpression = getCommonExpression(elementAtStart, elementAtEnd);
      PsiElement parent = commonExpression == null ? null : commonExpression.getParent();
      // Only an expression that forms a whole expression statement can be wrapped.
      if (!(parent instanceof JSExpressionStatement)) return null;
      return getIterableExpression(commonExpression);
    }
    else {
      PsiElement elementAtCaret = psiFile.findElementAt(editor.getCaretModel().getOffset());
      // A caret after the code, on whitespace, steps back over whitespace siblings to the
      // preceding element.
      while (elementAtCaret instanceof PsiWhiteSpace) {
        elementAtCaret = elementAtCaret.getPrevSibling();
      }
      if (elementAtCaret instanceof JSExpressionStatement) {
        // Landing on an expression statement descends to its expression's last child, so the
        // upward walk below starts inside the expression.
        JSExpression expression = ((JSExpressionStatement)elementAtCaret).getExpression();
        elementAtCaret = expression == null ? null : expression.getLastChild();
      }
      // Walks outward through enclosing expressions. A callee whose parent is a call is skipped in
      // favour of the call. Any other expression not directly under an expression statement ends
      // the search with null.
      while ((elementAtCaret = PsiTreeUtil.getParentOfType(elementAtCaret, JSExpression.class, true)) != null) {
        PsiElement parent = elementAtCaret.getParent();
        if (parent instanceof JSCallExpression) continue;
        if (!(parent instanceof JSExpressionStatement)) return null;
        Pair<JSExpression, Boolean> expression = getIterableExpression((JSExpression)elementAtCaret);
        if (expression != null) {
          return expression;
        }
      }
      return null;
    }
  }

  @Nullable
  private static Pair<JSExpression, Boolean> getIterableExpression(@Nullable JSExpression expression) {
    if (expression == null) return null;
    JSType expressionJSType = JSResolveUtil.getExpressionJSType(expression);
    // Arrays and strings are iterated synchronously.
    if ((expressionJSType instanceof JSArrayType) ||
        (expressionJSType instanceof JSStringType)) {
      return Pair.create(expression, false);
    } else if (expressionJSType != null && JSTypeUtils.isIterableCollectionType(expressionJSType)) {
      // A generic type such as a parameterized collection is unwrapped to its base type, so that
      // its name can be compared.
      if (expressionJSType instanceof JSGenericTypeImpl) {
        expressionJSType = ((JSGenericTypeImpl)expressionJSType).getType();
      }
      if (expressionJSType instanceof JSNamedType) {
        String qualifiedName = ((JSNamedType)expressionJSType).getQualifiedName().getQualifiedName();
        // Only these three named types mark the expression as async. Every other iterable
        // collection type takes the plain template, and an unknown type gives null.
        if ("AsyncIterableIterator".equals(qualifiedName) || "AsyncGenerator".equals(qualifiedName) || "AsyncIterable".equals(qualifiedName)) {
          return Pair.create(expression, true);
        }
      }

      return Pair.create(expression, false);
    }
    return null;
  }
}
