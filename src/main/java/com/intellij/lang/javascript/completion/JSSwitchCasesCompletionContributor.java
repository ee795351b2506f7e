/*
 * Completion contributor that offers whole "case X:" items inside a switch statement. It fires in
 * two cases: the caret is in a case clause whose first child is a parse error, or it is in an
 * unqualified reference that starts an expression statement directly inside a case clause.
 * Candidate values come from JSSwitchBranchesProcessor, based on the switch's case type, its
 * existing cases and the code-style quote character. They are added in bold at smart-keyword
 * priority.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.intentions.JSSwitchBranchesProcessor;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSSwitchCasesCompletionContributor extends CompletionContributor {
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    super.fillCompletionVariants(parameters, result);

    final PsiElement position = parameters.getPosition();
    final PsiElement parent = position.getParent();

    // Handles a case clause that begins with a parse error, where the caret element belongs
    // directly to the clause.
    if (parent instanceof JSCaseClause && parent.getFirstChild() instanceof PsiErrorElement) {
      JSSwitchStatement statement = ((JSCaseClause)parent).getSwitchStatement();
      if (statement == null) return;
      addVariants(result, statement);
    } else if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == null) {
      PsiElement statement = parent.getParent();

      if (statement instanceof JSExpressionStatement) {
        final PsiElement statementParent = statement.getParent();
        // Equal offsets mean the reference is the first thing in the statement; for "x + foo",
        // completing foo gives a later offset and no case items.
        if (statementParent instanceof JSCaseClause && parent.getTextOffset() == statement.getTextOffset()) {
          JSSwitchStatement switchStatement = ((JSCaseClause)statementParent).getSwitchStatement();
          if (switchStatement == null) return;
          addVariants(result, switchStatement);
        }
      }
    }
  }

  private static void addVariants(@NotNull CompletionResultSet result, final JSSwitchStatement statement) {
    List<Pair<Integer, String>> variants = JSSwitchBranchesProcessor.getAllCaseVariants(
      JSSwitchBranchesProcessor.findTypeForCases(statement),
      JSSwitchBranchesProcessor.getExistingVariants(statement),
      JSCodeStyleSettings.getQuote(statement)
    );

    for(Pair<Integer, String> v:variants) {
      // Only variants whose first value is -1 are offered; all others are skipped.
      if (v.first != -1) continue;
      final LookupElementBuilder builder = LookupElementBuilder.create("case " + v.second + ":").withBoldness(true);
      result.addElement(JSCompletionUtil.withJSLookupPriority(builder, JSLookupPriority.SMART_KEYWORDS_PRIORITY));
    }
  }
}
