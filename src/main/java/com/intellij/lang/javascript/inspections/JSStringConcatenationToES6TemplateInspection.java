/*
 * Finds JavaScript `+` chains that include a quoted literal and offers to rewrite them as backtick
 * template literals; in the editor it also offers the same rewrite on a lone string literal. The
 * visitor reports only at the outermost `+` of a chain. processExpression flattens that chain into
 * a Unit holding the operands and two flags, and the flags decide whether and how loudly to
 * report. The quick fix runs the same flattening again on the reported node and builds the
 * template text, turning literals into plain text and every other operand into a `${...}`
 * placeholder that keeps nearby comments.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Check if the string concatenation can be replaced with Template String literal
 */
public class JSStringConcatenationToES6TemplateInspection extends JSInspection implements ES6CoolRefactoring {
  /**
   * Builds one visitor with two checks: a concatenation check on `+` expressions and an
   * editor-only check on standalone string literals.
   */
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSBinaryExpression(final JSBinaryExpression node) {
        final IElementType sign = node.getOperationSign();
        if (sign != JSTokenTypes.PLUS) {
          return; // not a string concatenation
        }
        // Language levels without template strings are skipped, since the fix would create code
        // that level cannot parse.
        if (!DialectDetector.hasFeature(node, JSLanguageFeature.STRING_TEMPLATES)) {
          return;
        }

        // Parentheses are looked through, so in `a + (b + "c")` the inner `b + "c"` sees the outer
        // `+` and returns, and only the outer node is analysed and reported.
        final PsiElement parent = JSPsiImplUtils.getNonParenthesizeParent(node);
        if (parent instanceof JSBinaryExpression && ((JSBinaryExpression)parent).getOperationSign() == JSTokenTypes.PLUS) {
          return; // continue searching for the top level concatenation expression
        }

        final Unit unit = processExpression(node);
        // Operands are empty only for Unit.EMPTY from the depth limit; canEvaluateToString needs a
        // quoted literal reachable through `+` or conditional branches, so `a + b` is never
        // reported.
        if (!unit.operands.isEmpty() && unit.canEvaluateToString) {
          ProblemHighlightType severity = null;
          // `"a" + "b"` has no interesting parts, so it gets only an INFORMATION hint in the
          // editor and nothing in batch runs, while `"a" + x` is a normal warning.
          if (unit.hasInterestingParts) {
            severity = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
          }
          else if (holder.isOnTheFly()) {
            severity = ProblemHighlightType.INFORMATION;
          }

          if (severity != null) {
            holder.registerProblem(
              node,
              JSBundle.message("js.replace.string.concatenation.with.es6.template.inspection.name"),
              severity,
              new ReplaceWithTemplateFix(node)
            );
          }
        }
      }

      @Override
      public void visitJSLiteralExpression(JSLiteralExpression node) {
        super.visitJSLiteralExpression(node);
        // A string literal directly inside any binary expression, looking through parentheses,
        // gets no standalone fix; only the concatenation check handles it.
        if (node.isStringLiteral() && DialectDetector.hasFeature(node, JSLanguageFeature.STRING_TEMPLATES) && holder.isOnTheFly()) {
          PsiElement parent = JSPsiImplUtils.getNonParenthesizeParent(node);
          if (parent instanceof JSBinaryExpression) {
            return;
          }

          holder.registerProblem(node,
                                 JSBundle.message("js.replace.string.concatenation.with.es6.template.fix.text"),
                                 ProblemHighlightType.INFORMATION,
                                 new ReplaceWithTemplateFix(node)
          );
        }
      }
    };
    return visitor;
  }

  /**
   * Starts the recursive walk at depth zero.
   */
  @NotNull
  private static Unit processExpression(@Nullable JSExpression expression) {
    return doProcessExpression(expression, 0);
  }

  /**
   * Collects all top-level operands of the {@code expression}.
   * For example,
   * {@code "a" + b + "c"} => {@code "a" b "c"}
   */
  @NotNull
  private static Unit doProcessExpression(@Nullable JSExpression expression, int level) {
    // Past the parser's tree-depth limit, recursion stops with an empty unit, which the visitor
    // treats as nothing to report.
    if (level >= JavaScriptParserBase.MAX_TREE_DEPTH) {
      return Unit.EMPTY;
    }
    level++;

    // A quoted literal is pure text and counts as a string; a numeric literal is not a string but
    // counts as interesting, so `"a" + 1` is reported as a warning; other literals fall through to
    // the single-operand case at the end.
    if (expression instanceof JSLiteralExpression) {
      if (((JSLiteralExpression)expression).isQuotedLiteral()) {
        return new Unit(expression, false, true);
      }
      if (((JSLiteralExpression)expression).isNumericLiteral()) {
        return new Unit(expression, true, false);
      }
    }

    // The level was already incremented, so each parenthesis layer also counts toward the depth
    // limit.
    if (expression instanceof JSParenthesizedExpression) {
      return doProcessExpression(JSUtils.unparenthesize(expression), level);
    }
    // check conditional expressions
    if (expression instanceof JSConditionalExpression) {
      final Unit combineThen = doProcessExpression(((JSConditionalExpression)expression).getThen(), level);
      final Unit combineElse = doProcessExpression(((JSConditionalExpression)expression).getElse(), level);

      return new Unit(expression,
                      combineThen.hasInterestingParts || combineElse.hasInterestingParts,
                      combineThen.canEvaluateToString || combineElse.canEvaluateToString);
    }

    if (expression instanceof JSBinaryExpression) {
      final IElementType sign = ((JSBinaryExpression)expression).getOperationSign();
      // Sides are merged into one flat operand list only when either side can be a string; this
      // keeps numeric addition grouped, so in `1 + 2 + "c"` the inner `1 + 2` stays one operand
      // and the result is `${1 + 2}c`.
      if (sign == JSTokenTypes.PLUS) {
        final JSExpression leftExpression = ((JSBinaryExpression)expression).getLOperand();
        final JSExpression rightExpression = ((JSBinaryExpression)expression).getROperand();

        final Unit left = doProcessExpression(leftExpression, level);
        final Unit right = doProcessExpression(rightExpression, level);
        final boolean isDynamic = left.hasInterestingParts || right.hasInterestingParts;

        if (left.canEvaluateToString || right.canEvaluateToString) {
          return new Unit(ContainerUtil.concat(left.operands, right.operands), isDynamic, true);
        }

        // With no string on either side, the whole sum is kept as a single operand.
        return new Unit(expression, isDynamic, false);
      }
    }
    // Any other expression becomes one operand; a null expression, as in incomplete code, yields
    // an empty list.
    return new Unit(ContainerUtil.createMaybeSingletonList(expression), isDynamicExpression(expression), false);
  }

  /**
   * True when a reference, call or indexed access appears anywhere under prefix operators,
   * parentheses or binary operands: `-x` and `!(a * 2)` are dynamic, `2 * 3` is not.
   */
  private static boolean isDynamicExpression(@Nullable JSExpression expression) {
    if (expression instanceof JSReferenceExpression || expression instanceof JSCallExpression || expression instanceof JSIndexedPropertyAccessExpression) {
      return true;
    } else if (expression instanceof JSPrefixExpression) {
      return isDynamicExpression(((JSPrefixExpression)expression).getExpression());
    } else if (expression instanceof JSParenthesizedExpression) {
      return isDynamicExpression(((JSParenthesizedExpression)expression).getInnerExpression());
    } else if (expression instanceof JSBinaryExpression) {
      return isDynamicExpression(((JSBinaryExpression)expression).getLOperand()) ||
             isDynamicExpression(((JSBinaryExpression)expression).getROperand());
    } else {
      return false;
    }
  }

  /**
   * Result of flattening: the operands in source order, whether any is interesting enough to
   * warrant a warning, and whether the whole can evaluate to a string.
   */
  private static class Unit {
    /**
     * Shared immutable result for the depth limit: no operands and both flags false.
     */
    static Unit EMPTY = new Unit(ContainerUtil.emptyList(), false, false);
    @NotNull
    final List<JSExpression> operands;
    final boolean hasInterestingParts;
    final boolean canEvaluateToString;

    private Unit(@NotNull List<JSExpression> operands, boolean hasInterestingParts, boolean evaluatesToString) {
      this.operands = operands;
      this.hasInterestingParts = hasInterestingParts;
      this.canEvaluateToString = evaluatesToString;
    }

    private Unit(@NotNull final JSExpression operand, boolean dynamic, boolean evaluatesToString) {
      this(ContainerUtil.newSmartList(operand), dynamic, evaluatesToString);
    }

    @Override
    public String toString() {
      return "Unit{" +
             "operands=" + operands +
             ", hasInterestingParts=" + hasInterestingParts +
             ", evaluatesToString=" + canEvaluateToString +
             '}';
    }
  }

  private static class ReplaceWithTemplateFix extends LocalQuickFixOnPsiElement implements PriorityAction {
    private final Priority myPriority;

    private ReplaceWithTemplateFix(@NotNull JSExpression node) {
      super(node);
      // The concatenation fix is ranked above the single-literal one when both are offered.
      myPriority = node instanceof JSBinaryExpression ? Priority.HIGH : Priority.NORMAL;
    }

    @Nls
    @NotNull
    @Override
    public String getText() {
      return JSBundle.message("js.replace.string.concatenation.with.es6.template.fix.text");
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return getText();
    }

    @NotNull
    @Override
    public Priority getPriority() {
      return myPriority;
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The element comes from the pointer stored at construction; if it is no longer an
      // expression, nothing is changed.
      final JSExpression node = ObjectUtils.tryCast(startElement, JSExpression.class);
      if (node == null) {
        return;
      }

      // Operands are recomputed from the current tree at invocation rather than cached at report
      // time.
      final List<JSExpression> operands = processExpression(node).operands;

      // The text is parsed with the original node as context and must produce a template
      // expression.
      final JSStringTemplateExpression replacement = JSPsiElementFactory.createJSExpression(getReplacementText(operands), node, JSStringTemplateExpression.class);

      node.replace(replacement);
    }

    /**
     * For `"a" + b + "c"` this yields `a${b}c` wrapped in backticks; an operand that is already a
     * template has its backticks removed and its body copied in place.
     */
    private static String getReplacementText(@NotNull List<JSExpression> operands) {
      final StringBuilder result = new StringBuilder();
      result.append('`');
      // A comment between two operands is seen both forward from the left one and backward from
      // the right one; this set makes sure it is emitted only once.
      final THashSet<PsiElement> processedComments = new THashSet<>();
      final List<PsiElement> commentsBefore = new ArrayList<>();
      final List<PsiElement> commentsAfter = new ArrayList<>();
      for (JSExpression operand : operands) {
        operand = JSUtils.unparenthesize(operand);
        if (operand == null) {
          continue;
        }

        collectComments(operands, operand, processedComments, commentsBefore, commentsAfter);

        if (operand instanceof JSStringTemplateExpression) {
          result.append(StringUtil.unquoteString(operand.getText(), '`'));
        }
        else if (operand instanceof JSLiteralExpression) {
          // A literal's value is used and not its source text, so quotes and escapes from the
          // original quote style are removed and then escaped again for backticks. A literal with
          // a null value is kept as source text inside a placeholder.
          final Object value = ((JSLiteralExpression)operand).getValue();
          if (value != null) {
            result.append(escapeForTemplateString(value.toString()));
          }
          else {
            appendArgument(result, operand, commentsBefore, commentsAfter);
          }
        }
        else {
          appendArgument(result, operand, commentsBefore, commentsAfter);
        }

        // If the operand became plain text, its collected comments were not used, so they carry
        // over to the next placeholder; after a placeholder both lists are already empty.
        commentsBefore.addAll(commentsAfter);
        commentsAfter.clear();
      }
      result.append('`');

      return result.toString();
    }

    private static void collectComments(@NotNull List<JSExpression> operands,
                                        @NotNull JSExpression operand,
                                        @NotNull THashSet<PsiElement> processedComments,
                                        @NotNull List<PsiElement> commentsBefore,
                                        @NotNull List<PsiElement> commentsAfter) {
      // Comments before the first operand and after the last lie outside the concatenation and are
      // left where they are.
      if (operand != ContainerUtil.getFirstItem(operands)) {
        commentsBefore.addAll(collectComments(operand, processedComments, false));
      }
      if (operand != ContainerUtil.getLastItem(operands)) {
        commentsAfter.addAll(collectComments(operand, processedComments, true));
      }
    }

    @NotNull
    private static List<PsiElement> collectComments(@NotNull JSExpression expression,
                                                    @NotNull THashSet<PsiElement> processedComments,
                                                    boolean forward) {
      final List<PsiElement> comments = new ArrayList<>();
      // The walk moves leaf by leaf over whitespace, comments and `+` tokens and stops at the
      // first other token, such as the next operand or a parenthesis, because operands were
      // unparenthesized.
      PsiElement element = getNextElement(expression, forward);
      while (element instanceof PsiWhiteSpace ||
             element instanceof PsiComment ||
             element != null && element.getNode().getElementType() == JSTokenTypes.PLUS
        ) {
        final PsiElement nextElement = getNextElement(element, forward);

        if (element instanceof PsiComment && !processedComments.contains(element)) {
          comments.add(element);
          processedComments.add(element);
          // The whitespace after a kept comment is copied with it, so a `//` comment keeps the
          // line break that ends it before more text or the closing `}` follows.
          if (nextElement instanceof PsiWhiteSpace) {
            comments.add(nextElement);
          }
        }

        element = nextElement;
      }

      return comments;
    }

    @Nullable
    private static PsiElement getNextElement(@NotNull final PsiElement element, boolean forward) {
      // Leaf stepping crosses parent boundaries, so the walk can move from inside one operand's
      // subtree to the operator between operands.
      return forward
             ? PsiTreeUtil.nextLeaf(element)
             : PsiTreeUtil.prevLeaf(element);
    }

    private static void appendArgument(@NotNull StringBuilder result,
                                       @NotNull JSExpression expression,
                                       @NotNull List<PsiElement> commentsBefore,
                                       @NotNull List<PsiElement> commentsAfter) {
      // Consumed comments are written inside the placeholder around the expression's source text,
      // and both lists are cleared so they are not written twice.
      result.append("${");

      for (PsiElement comment : commentsBefore) {
        result.append(comment.getText());
      }
      result.append(expression.getText());
      for (PsiElement comment : commentsAfter) {
        result.append(comment.getText());
      }
      commentsBefore.clear();
      commentsAfter.clear();

      result.append("}");
    }

    @NotNull
    private static String escapeForTemplateString(@NotNull String text) {
      final StringBuilder result = new StringBuilder();
      // Escapes the literal's value for a backtick-delimited string, since the value, unlike the
      // source text, no longer carries its original escapes.
      JSStringUtil.escapeSimpleStringChars(text, '`', false, true, true, result);
      return result.toString();
    }
  }
}
