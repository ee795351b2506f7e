// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementAtomMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementCompositeMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokenType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ArrangementUtil {
  private ArrangementUtil() {
  }

  /**
   * The entry type token of the condition, if it has one.
   */
  @Nullable
  public static ArrangementSettingsToken parseType(@NotNull ArrangementMatchCondition condition) {
    for (ArrangementSettingsToken token : extractTokens(condition).keySet()) {
      if (token instanceof StdArrangementSettingsToken &&
          ((StdArrangementSettingsToken)token).getTokenType() == StdArrangementTokenType.ENTRY_TYPE) {
        return token;
      }
    }
    return null;
  }

  /**
   * The tokens of the atoms of the condition, with their values.
   */
  @NotNull
  public static Map<ArrangementSettingsToken, Object> extractTokens(@NotNull ArrangementMatchCondition condition) {
    Map<ArrangementSettingsToken, Object> result = new LinkedHashMap<>();
    collectTokens(condition, result);
    return result;
  }

  private static void collectTokens(@NotNull ArrangementMatchCondition condition, @NotNull Map<ArrangementSettingsToken, Object> result) {
    if (condition instanceof ArrangementAtomMatchCondition) {
      ArrangementAtomMatchCondition atom = (ArrangementAtomMatchCondition)condition;
      result.put(atom.getType(), atom.getValue());
    }
    else if (condition instanceof ArrangementCompositeMatchCondition) {
      for (ArrangementMatchCondition operand : ((ArrangementCompositeMatchCondition)condition).getOperands()) {
        collectTokens(operand, result);
      }
    }
  }

  /**
   * The range grown to whole lines when only white space lies between it and the line's start and end.
   */
  @NotNull
  public static TextRange expandToLineIfPossible(@NotNull TextRange range, @NotNull Document document) {
    CharSequence text = document.getCharsSequence();
    int start = range.getStartOffset();
    while (start > 0 && (text.charAt(start - 1) == ' ' || text.charAt(start - 1) == '\t')) start--;
    if (start > 0 && text.charAt(start - 1) != '\n') return range;
    int end = range.getEndOffset();
    while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
    if (end < text.length() && text.charAt(end) != '\n') return range;
    return new TextRange(start, end);
  }
}
