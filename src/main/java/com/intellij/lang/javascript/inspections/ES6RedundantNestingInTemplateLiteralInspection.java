/*
 * Reports a string literal or template literal that sits directly as an argument inside an
 * untagged template literal, and offers a quick fix that splices its content into the outer
 * template. The visitor tests each literal with canInline; getRangesInParent then finds two spans
 * in the outer template: one from just before the argument through its opening quote, and one from
 * its closing quote through the element after it. Each span is reported as its own problem. The
 * quick fix reads the literal back as its start element and calls inlineArgument, which rebuilds
 * the outer template's text with those spans replaced by the literal's unquoted, escaped content.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6RedundantNestingInTemplateLiteralInspection extends JSInspection {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSLiteralExpression(JSLiteralExpression node) {
        PsiElement parent = node.getParent();
        // canInline has already checked that the parent is a JSStringTemplateExpression, so the
        // cast below cannot fail.
        if (canInline(node, parent)) {
          inspectLiteral(node, (JSStringTemplateExpression)parent);
        }
        // Calling super keeps the visitor's default handling of the literal after this check.
        super.visitJSLiteralExpression(node);
      }

      // If any neighbour of the argument is missing, nothing is reported. Otherwise two problems
      // are registered, so only the delimiters around the argument are marked and not its own
      // content.
      private void inspectLiteral(JSLiteralExpression argument, JSStringTemplateExpression parent) {
        Pair<TextRange, TextRange> ranges = getRangesInParent(argument);
        if (ranges == null) return;

        report(parent, argument, ranges.first);
        report(parent, argument, ranges.second);
      }

      private void report(JSStringTemplateExpression parent, JSLiteralExpression argument, TextRange range) {
        // The range is relative to the parent template. Each of the two problems gets its own
        // quick-fix instance, both bound to the same argument.
        holder.registerProblem(parent,
                               JSBundle.message("js.nested.template.literal.inspection"),
                               ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                               range,
                               new InlineNestedTemplateFix(argument));
      }
    };
  }

  /**
   * Accepts a nested template or a plain string literal directly inside a template. A template
   * that is the child of a tagged template is excluded, because inlining would change the strings
   * and values the tag function receives.
   */
  public static boolean canInline(@NotNull JSLiteralExpression literalExpression, @Nullable PsiElement parent) {
    return parent instanceof JSStringTemplateExpression
           && (literalExpression instanceof JSStringTemplateExpression || literalExpression.isStringLiteral())
           && !(parent.getParent() instanceof ES6TaggedTemplateExpression);
  }

  @Nullable
  private static Pair<TextRange, TextRange> getRangesInParent(@NotNull JSLiteralExpression argument) {
    // backward1 skips whitespace and comments, but backward2 is the direct previous sibling of
    // backward1 with nothing skipped.
    PsiElement backward1 = PsiTreeUtil.skipWhitespacesAndCommentsBackward(argument);
    if (backward1 == null) return null;

    PsiElement backward2 = backward1.getPrevSibling();
    if (backward2 == null) return null;

    PsiElement forward = PsiTreeUtil.skipWhitespacesAndCommentsForward(argument);
    if (forward == null) return null;

    // Offsets are relative to the argument's parent. Example: the argument spans 4..9, backward2
    // starts at 2 and forward ends at 10, giving ranges [2,5) and [8,10). These keep the
    // argument's first and last characters, its quotes.
    return Pair.create(
      new TextRange(backward2.getStartOffsetInParent(), argument.getStartOffsetInParent() + 1),
      new TextRange(argument.getTextRangeInParent().getEndOffset() - 1, forward.getTextRangeInParent().getEndOffset())
    );
  }

  /**
   * templateParent must be the literal's direct parent, because the ranges are offsets inside that
   * parent's text. Returns the replacing element, or null when the ranges cannot be found.
   */
  @Nullable
  public static JSExpression inlineArgument(@NotNull JSLiteralExpression literal, @NotNull JSStringTemplateExpression templateParent) {
    Pair<TextRange, TextRange> ranges = getRangesInParent(literal);
    if (ranges == null) return null;

    StringBuilder builder = new StringBuilder();
    String templateText = templateParent.getText();
    // With the ranges [2,5) and [8,10) on a 12-character template, the new text is characters
    // 0..2, then the literal's inner text, then characters 10..12.
    builder.append(templateText, 0, ranges.first.getStartOffset());
    builder.append(getLiteralTextWithoutQuotes(literal));
    builder.append(templateText.substring(ranges.second.getEndOffset()));

    // The literal is passed as the context for parsing the new text, and the outer template is
    // replaced in the tree.
    return templateParent.replace(JSPsiElementFactory.createJSExpression(builder.toString(), literal));
  }

  @NotNull
  private static String getLiteralTextWithoutQuotes(@NotNull JSLiteralExpression literal) {
    String text = literal.getText();
    // For a nested template the text runs from after the first backtick to the last backtick, so
    // escaped backticks and templates nested in it are kept. If no closing backtick is found,
    // everything after the first character is kept.
    if (literal instanceof JSStringTemplateExpression && text.length() > 1) {
      int end = text.lastIndexOf('`');
      return end > 0 ? text.substring(1, end) : text.substring(1);
    }
    // Plain string literals keep their raw text between the quotes too, with each backtick and
    // '${' that is not escaped yet escaped, so it neither ends the template nor opens an argument.
    return escapeForTemplate(JSStringUtil.unquoteStringLiteralValue(text));
  }

  @NotNull
  private static String escapeForTemplate(@NotNull String text) {
    // Example: a`b${c becomes a\`b\${c, while an already escaped \` is copied unchanged.
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // An escape pair is copied as a unit so its second character is never escaped again. A lone
      // trailing backslash is appended as is by the code below.
      if (c == '\\' && i + 1 < text.length()) {
        result.append(c).append(text.charAt(++i));
        continue;
      }
      if (c == '`' || c == '$' && text.startsWith("{", i + 1)) {
        result.append('\\');
      }
      result.append(c);
    }
    return result.toString();
  }

  /**
   * Holds the nested literal as its start element. Text and family name come from the same bundle
   * key.
   */
  private static class InlineNestedTemplateFix extends LocalQuickFixOnPsiElement {
    protected InlineNestedTemplateFix(@NotNull JSLiteralExpression element) {
      super(element);
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      return JSBundle.message("js.nested.template.literal.fix");
    }

    @NotNull
    @Override
    public String getText() {
      return JSBundle.message("js.nested.template.literal.fix");
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // Returns without change if the element is no longer a literal directly inside a template.
      JSLiteralExpression literal = ObjectUtils.tryCast(startElement, JSLiteralExpression.class);
      if (literal == null) return;
      JSStringTemplateExpression templateParent = ObjectUtils.tryCast(literal.getParent(), JSStringTemplateExpression.class);
      if (templateParent == null) return;
      inlineArgument(literal, templateParent);
    }
  }
}
