package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the JavaScript postfix templates apply to: the selectors that find the expressions a
 * template can wrap, and the conditions on them.
 */
public final class JSPostfixTemplateUtils {
  /**
   * An expression that stands for a value, not the target of an assignment.
   */
  public static final Condition<PsiElement> DEFAULT_CONDITION =
    element -> element instanceof JSExpression && !(element instanceof JSDefinitionExpression);

  /**
   * An expression as above that is not a literal such as 1 or "text".
   */
  public static final Condition<PsiElement> DEFAULT_AND_NON_LITERAL_CONDITION =
    Conditions.and(DEFAULT_CONDITION, element -> !(element instanceof JSLiteralExpression));

  public static final Condition<PsiElement> TYPESCRIPT_CONDITION = element -> DialectDetector.isTypeScript(element);

  /**
   * Code where "let", "const" and for-of loops may be written.
   */
  public static final Condition<PsiElement> ES6_CONDITION = element -> {
    // TypeScript and Flow code passes whatever its level; other code needs a known ES6-compatible
    // level, and an unknown level fails.
    if (DialectDetector.isTypeScriptOrFlow(element)) return true;
    final JSLanguageLevel level = JSLanguageLevel.ofElement(element);
    return level != null && level.isES6Compatible();
  };

  public static final Condition<PsiElement> ES6_DEFAULT_CONDITION = Conditions.and(DEFAULT_CONDITION, ES6_CONDITION);

  private JSPostfixTemplateUtils() {
  }

  /**
   * Every expression that ends where the template key was typed and passes the condition, from the
   * innermost to the outermost.
   */
  @NotNull
  public static PostfixTemplateExpressionSelector selectorAllExpressionsWithCurrentOffset(@NotNull Condition<? super PsiElement> condition) {
    return new PostfixTemplateExpressionSelector() {
      @Override
      public boolean hasExpression(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset) {
        // Shares getExpressions, so a template is offered exactly when it would have something to
        // wrap.
        return !getExpressions(context, copyDocument, newOffset).isEmpty();
      }

      @NotNull
      @Override
      public List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
        final List<PsiElement> result = new ArrayList<>();
        // Keeps innermost-to-outermost order; for a + b with the caret after b the list is b, then
        // a + b.
        for (JSExpression expression : findExpressionsEndingAt(context, offset)) {
          if (condition.value(expression)) result.add(expression);
        }
        return result;
      }
    };
  }

  /**
   * The outermost expression that ends where the template key was typed, when it is a statement of
   * its own and passes the condition; for the templates that turn it into a statement.
   */
  @NotNull
  public static PostfixTemplateExpressionSelector selectorTopmost(@NotNull Condition<? super PsiElement> condition) {
    return new PostfixTemplateExpressionSelector() {
      @Override
      public boolean hasExpression(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset) {
        return !getExpressions(context, copyDocument, newOffset).isEmpty();
      }

      @NotNull
      @Override
      public List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
        final List<PsiElement> result = new ArrayList<>();
        // The last candidate is the outermost; an empty list yields null and nothing is offered.
        final JSExpression topmost = ContainerUtil.getLastItem(findExpressionsEndingAt(context, offset));
        // a + b qualifies as a statement but not as the argument in f(a + b); if it fails the
        // condition, nothing is offered even when an inner expression would pass.
        if (topmost != null && topmost.getParent() instanceof JSExpressionStatement && condition.value(topmost)) {
          result.add(topmost);
        }
        return result;
      }
    };
  }

  /**
   * The expressions from context up to the file that end exactly at offset, innermost first.
   */
  @NotNull
  private static List<JSExpression> findExpressionsEndingAt(@NotNull PsiElement context, int offset) {
    final List<JSExpression> result = new ArrayList<>();
    for (PsiElement element = context; element != null && !(element instanceof PsiFile); element = element.getParent()) {
      // A parent ends no earlier than its child, so once one element ends past the offset all its
      // ancestors do and the walk stops; one ending before it is skipped.
      if (element.getTextRange().getEndOffset() != offset) {
        if (element.getTextRange().getEndOffset() > offset) break;
        continue;
      }
      if (element instanceof JSExpression) result.add((JSExpression)element);
    }
    return result;
  }

  /**
   * The condition stored in the element of a user-defined template, or null for an unknown one.
   */
  @Nullable
  public static PostfixTemplateExpressionCondition<JSExpression> createCondition(@NotNull Element condition) {
    // A missing id attribute reads as null, which forId treats like an unknown id.
    return JSTemplateExpressionCondition.forId(condition.getAttributeValue(PostfixTemplateExpressionCondition.ID_ATTR));
  }
}
