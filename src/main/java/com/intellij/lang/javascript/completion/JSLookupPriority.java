/*
 * Ranks completion items by a (priority, proximity) pair and provides static factories that pick a
 * constant from the match type, the nesting level and whether the name matches a referenced
 * parameter. Constants are declared in ascending priority, and callers that use compareTo rely on
 * that declaration order rather than the stored numbers. SMART_PRIORITY and MATCHED_PARAMETER_NAME
 * hold the same pair but still differ in order.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JSLookupPriority {
  LOWEST_PRIORITY(0,0),

  NO_RELEVANT_SMARTNESS_PRIORITY(1,0),
  RELEVANT_SMARTNESS_PRIORITY(1,1),
  NO_RELEVANT_NO_SMARTNESS_PRIORITY(1,2),

  RELEVANT_NO_SMARTNESS_PRIORITY(4,0),
  TOP_LEVEL_SYMBOLS_FROM_OTHER_FILES(4,1),
  CONDITIONAL_COMPILATION_CONSTANTS_PRIORITY(4,2),

  NON_CONTEXT_KEYWORDS_PRIORITY(5,0),

  KEYWORDS_PRIORITY(6,0),

  MAX_PRIORITY(7,0),
  NEIGHBOUR_REFERENCES_PRIORITY(7,1),

  SMART_MATCHED_PARAMETER_NAME(8,0),

  /**
   * Nesting levels share priority 99 and differ in proximity: level 1 gets 99, level 5 gets 95 and
   * deeper levels all get 94.
   */
  NESTING_LEVEL_REST(99,94),
  NESTING_LEVEL_5(99,95),
  NESTING_LEVEL_4(99,96),
  NESTING_LEVEL_3(99,97),
  NESTING_LEVEL_2(99,98),

  NESTING_LEVEL_1(99,99),

  LOCAL_SCOPE_MAX_PRIORITY_EXOTIC(100,0),
  LOCAL_SCOPE_MAX_PRIORITY(101,0),
  SMART_KEYWORDS_PRIORITY(102,0),
  SMART_PRIORITY(103,0),

  MATCHED_PARAMETER_NAME(103,0),

  MATCHED_TYPE_PRIORITY(104,0);

  public static final Key<Integer> EXPLICIT_PROXIMITY_KEY = Key.create("js.explicit.proximity.key");

  @NotNull
  public static JSLookupPriority getSameFileValue(boolean matchesReferencedParameterName, int nestingLevel) {
    if (matchesReferencedParameterName) {
      return MATCHED_PARAMETER_NAME;
    }

    if (nestingLevel < 0) {
      return NO_RELEVANT_NO_SMARTNESS_PRIORITY;
    }
    return getNestingLevelPriority(nestingLevel);
  }

  @NotNull
  public static JSLookupPriority getNestingLevelPriority(int nestingLevel) {
    // Level 0 is the local scope, (101,0); e.g. 3 gives NESTING_LEVEL_3, (99,97), and 7 gives
    // NESTING_LEVEL_REST. Negative values also reach REST here, but getSameFileValue filters them
    // out first.
    if (nestingLevel == 0) {
      return LOCAL_SCOPE_MAX_PRIORITY;
    } else if(nestingLevel == 1) {
      return NESTING_LEVEL_1;
    } else if(nestingLevel == 2) {
      return NESTING_LEVEL_2;
    }  else if(nestingLevel == 3) {
      return NESTING_LEVEL_3;
    } else if(nestingLevel == 4) {
      return NESTING_LEVEL_4;
    } else if(nestingLevel == 5) {
      return NESTING_LEVEL_5;
    }  else {
      return NESTING_LEVEL_REST;
    }
  }

  @NotNull
  public static JSLookupPriority getLookupPriority(@Nullable BaseJSSymbolProcessor.MatchType matchType,
                                                   boolean fromRelevantFileOrDirectory,
                                                   boolean hasSomeSmartnessAvailable) {
    // COMPLETE wins regardless of the two flags; a null match type falls through to the flag
    // checks.
    if (matchType == BaseJSSymbolProcessor.MatchType.COMPLETE) {
      return LOCAL_SCOPE_MAX_PRIORITY;
    }
    if (hasSomeSmartnessAvailable) {
      return fromRelevantFileOrDirectory ? RELEVANT_SMARTNESS_PRIORITY : NO_RELEVANT_SMARTNESS_PRIORITY;
    }
    return fromRelevantFileOrDirectory ? RELEVANT_NO_SMARTNESS_PRIORITY : NO_RELEVANT_NO_SMARTNESS_PRIORITY;
  }

  public static JSLookupPriority getSameTypeValue(boolean matchesReferencedParameterName, BaseJSSymbolProcessor.MatchType matchType, int nestingLevel) {
    // A parameter-name match counts only with COMPLETE or COMPLETE_WITH_CONTEXT.
    if (matchesReferencedParameterName &&
         (matchType==BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT || matchType==BaseJSSymbolProcessor.MatchType.COMPLETE)) {
      return MATCHED_PARAMETER_NAME;
    }

    // Any other match type, including null, ignores the nesting level.
    if (matchType!=BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT && matchType!=BaseJSSymbolProcessor.MatchType.COMPLETE) {
      return NO_RELEVANT_NO_SMARTNESS_PRIORITY;
    }
    return getNestingLevelPriority(nestingLevel);
  }

  public static JSLookupPriority getSmartVariantPriority(boolean matchesReferencedParameterName) {
    // Smart variants rank at priority 8 for a name match, else at 7.
    return matchesReferencedParameterName ? SMART_MATCHED_PARAMETER_NAME : MAX_PRIORITY;
  }

  private final int myPriority;

  /**
   * The less proximity value - the higher parameter rank relativly to the later items in the list
   */
  private final int myProximity;

  JSLookupPriority(int priority, int proximity) {
    myPriority = priority;
    myProximity = proximity;
  }

  public int getPriorityValue() {
    return myPriority;
  }

  public int getProximityValue() {
    return myProximity;
  }
}
