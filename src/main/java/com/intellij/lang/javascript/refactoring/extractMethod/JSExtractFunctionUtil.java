/*
 * Decides what a selected text range in a JavaScript file can be extracted into a new function,
 * and whether extracting it keeps control flow intact. getCodeFragment turns the selection into
 * either a single expression or a run of sibling statements, using
 * isAcceptableStatementLevelElement to reject elements that cannot stand alone. checkControlFlow
 * then walks the control-flow instructions of the enclosing execution scope to find break/continue
 * targets outside the range and count distinct exit points. While doing so it fills
 * caller-supplied sets of return statements and of continues that can become returns.
 * containsElement is the shared range test.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowService;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSEntryPointInstruction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.refactoring.introduce.JSIntroducedExpressionUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSExtractFunctionUtil {
  /**
   * Returns null when there is no starting element or no file, when a non-whitespace sibling
   * crosses a selection boundary, or when a covered element is not acceptable at statement level;
   * otherwise returns an expression fragment or a statement list, which may be empty.
   */
  @Nullable
  static JSCodeFragment getCodeFragment(@Nullable PsiElement statement, @Nullable PsiElement endStatement, int start, int end) {
    // Leading whitespace is skipped so the fragment starts at real code.
    statement = statement instanceof PsiWhiteSpace ? PsiTreeUtil.skipWhitespacesForward(statement) : statement;
    if (statement == null) return null;

    PsiFile file = statement.getContainingFile();
    if (file == null) return null;

    // findElementAt(end) looks at the character just after the selection, so selecting "foo()" in
    // "foo();" grows the range by one to include the ';'.
    if (endStatement != null) {
      PsiElement atEnd = file.findElementAt(end);
      if (atEnd != null && atEnd.getNode().getElementType() == JSTokenTypes.SEMICOLON) {
        end += atEnd.getTextLength();
      }
    }

    TextRange possibleRange = new TextRange(start, end);

    // Trailing whitespace at the end is trimmed backward, so the identity check below compares
    // real elements.
    endStatement = endStatement instanceof PsiWhiteSpace ? PsiTreeUtil.skipWhitespacesBackward(endStatement) : endStatement;
    if (statement == endStatement && !containsElement(possibleRange, statement)) {
      // the selection lies inside a single statement, so try to extract an expression
      Pair<JSExpression, TextRange> expressionDescriptor =
        ContainerUtil.getLastItem(JSIntroducedExpressionUtil.findExpressionsInRange(file, start, end));

      // When no expression fits the range, control falls through and the single statement is
      // handled as a statement fragment.
      if (expressionDescriptor != null) {
        return new JSCodeFragment(ContainerUtil.emptyList(), expressionDescriptor);
      }
    }

    List<PsiElement> statementsToExtract = new ArrayList<>();
    // Siblings lying fully inside the range are collected; whitespace that only partly overlaps
    // the range is kept too. A sibling outside the range, or one enclosing it, ends the walk.
    while (statement != null) {
      TextRange textRange = statement.getTextRange();
      if (!possibleRange.contains(textRange)) {
        boolean intersects = textRange.intersectsStrict(possibleRange);
        boolean nonws = !(statement instanceof PsiWhiteSpace);
        if (nonws || !intersects) {
          if (nonws && intersects && !textRange.contains(possibleRange)) {
            return null;
          }
          break;
        } 
      }
      if (!isAcceptableStatementLevelElement(statement)) {
        return null;
      }
      statementsToExtract.add(statement);
      // The walk stops at the end element even if later siblings still lie inside the range.
      if (statement == endStatement) break;
      statement = statement.getNextSibling();
    }

    return new JSCodeFragment(statementsToExtract, null);
  }

  /**
   * Comments and whitespace count only when they sit directly in a block, execution scope or case
   * clause that is not itself an expression. Statements count except package and import
   * statements, a function's own body block, and ES6 class implementations directly under a class.
   * Function declarations count, function expressions do not, and anything else is rejected.
   */
  static boolean isAcceptableStatementLevelElement(PsiElement element) {
    if (element instanceof PsiComment || element instanceof PsiWhiteSpace) {
      PsiElement parent = element.getParent();
      return (parent instanceof JSBlockStatement || parent instanceof JSExecutionScope || parent instanceof JSCaseClause) &&
             !(parent instanceof JSExpression);
    }
    else if (element instanceof JSStatement) {
      return
        !(element instanceof JSPackageStatement) && !(element instanceof JSImportStatement) &&
        (!(element instanceof JSBlockStatement) || !(element.getParent() instanceof JSFunction)) &&
        (!(element.getParent() instanceof JSClass) || !JSClassUtils.isES6ClassImplementation(element));
    }
    else if (element instanceof JSFunction) {
      return !(element instanceof JSFunctionExpression);
    }
    return false;
  }

  /**
   * Returns a localized error message, or null when extraction is allowed; expression fragments
   * and fragments with no enclosing scope are not checked. It reads the first statement element,
   * so the statement list must be non-empty.
   */
  @Nullable
  static String checkControlFlow(@NotNull JSCodeFragment codeFragment,
                          @NotNull TextRange range,
                          @NotNull Set<JSReturnStatement> returnStatements,
                          @NotNull Set<JSContinueStatement> continueStatementsToReplaceWithReturn) {
    if (codeFragment.getExpression() != null) {
      return null;
    }

    PsiElement contextElement = codeFragment.getStatementElements().get(0);
    JSExecutionScope scope = PsiTreeUtil.getContextOfType(contextElement, JSExecutionScope.class);
    if (scope == null) {
      return null;
    }

    // A loop whose entire body is the fragment; continues aimed at it can become returns from the
    // new function instead of being errors.
    final JSLoopStatement loopWithCompletelyExtractedBody = getStatementWithCompletelyExtractedBody(codeFragment);

    final Set<Instruction> outerInstructions = new THashSet<>();
    JSControlFlowService.JSControlFlow flow = JSControlFlowService.getService(contextElement.getProject()).getControlFlow(scope);
    Instruction[] instructions = flow.getInstructions();
    // The last instruction is taken as the scope's exit, so reaching it counts as leaving the
    // fragment.
    Instruction exitInstruction = ArrayUtil.getLastElement(instructions);

    for (Instruction instruction : instructions) {
      if (!(instruction instanceof JSEntryPointInstruction)) {
        PsiElement element = instruction.getElement();
        // Parameters and the entry point belong to the scope's header, not to the selected code,
        // so they are skipped.
        if (!(element instanceof JSParameter) && !(element instanceof JSParameterList) && containsElement(range, element)) {
          if (element instanceof JSBreakStatement) {
            JSStatement statementToBreak = ((JSBreakStatement)element).getStatementToBreak();
            if (!containsElement(range, statementToBreak)) {
              return statementToBreak instanceof JSSwitchStatement
                     ? JSBundle.message("javascript.refactoring.extract.function.no.switch.for.break")
                     : JSBundle.message("javascript.refactoring.extract.function.no.loop.for.break");
            }
          }
          if (element instanceof JSContinueStatement) {
            JSStatement statementToContinue = ((JSContinueStatement)element).getStatementToContinue();
            if (loopWithCompletelyExtractedBody != null && loopWithCompletelyExtractedBody == statementToContinue) {
              continueStatementsToReplaceWithReturn.add((JSContinueStatement)element);
            }
            else if (!containsElement(range, statementToContinue)) {
              return JSBundle.message("javascript.refactoring.extract.function.no.loop.for.continue");
            }
          }
          if (element instanceof JSReturnStatement) {
            returnStatements.add((JSReturnStatement)element);
          }
          // Each successor that leaves the range or reaches the exit is recorded once. A fragment
          // that can both fall through to the following statement and reach the exit yields two
          // entries and is rejected as having multiple exit points.
          for (Instruction next : instruction.allSucc()) {
            PsiElement nextElement = next.getElement();
            if (next == exitInstruction || !containsElement(range, nextElement)) {
              outerInstructions.add(next);
            }
          }
        }
      }
    }
    if (outerInstructions.size() > 1) {
      return JSBundle.message("javascript.refactoring.extract.function.multiple.exit.points");
    }
    return null;
  }

  /**
   * Returns the nearest enclosing loop only when the first element is preceded by '{' and the last
   * is followed by '}' (ignoring whitespace and comments), and both share that same nearest loop
   * ancestor; otherwise returns null.
   */
  @Nullable
  private static JSLoopStatement getStatementWithCompletelyExtractedBody(@NotNull JSCodeFragment fragment) {
    if (fragment.getExpression() != null) {
      return null;
    }

    PsiElement first = ContainerUtil.getFirstItem(fragment.getStatementElements());
    PsiElement last = ContainerUtil.getLastItem(fragment.getStatementElements());

    PsiElement beforeFirst = PsiTreeUtil.skipWhitespacesAndCommentsBackward(first);
    PsiElement afterLast = PsiTreeUtil.skipWhitespacesAndCommentsForward(last);

    JSLoopStatement loop = PsiTreeUtil.getParentOfType(first, JSLoopStatement.class);

    return beforeFirst != null && beforeFirst.getNode().getElementType() == JSTokenTypes.LBRACE &&
           afterLast != null && afterLast.getNode().getElementType() == JSTokenTypes.RBRACE &&
           loop == PsiTreeUtil.getParentOfType(last, JSLoopStatement.class) ? loop : null;
  }

  /**
   * A null element, or one without a text range, counts as not contained.
   */
  private static boolean containsElement(@NotNull TextRange range, @Nullable PsiElement element) {
    if (element == null) {
      return false;
    }
    TextRange elementTextRange = element.getTextRange();
    return elementTextRange != null && range.contains(elementTextRange);
  }
}
