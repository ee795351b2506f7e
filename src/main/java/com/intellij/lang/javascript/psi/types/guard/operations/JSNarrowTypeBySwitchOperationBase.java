package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Common type operation base for a narrowing by one of switch branches
 */
public abstract class JSNarrowTypeBySwitchOperationBase extends JSChainedTypeOperationBase {
  @NotNull
  protected final List<JSType> myAllClauseTypes;
  /**
   * True when the range includes a default clause, or when it is the synthetic default.
   */
  protected final boolean myHasDefaultClause;

  /*
   * true if the clause range is [-1, -1], i.e. only a synthetic default branch applies.
   */
  protected final boolean myIsSyntheticDefault;
  protected final int myClauseStart;
  protected final int myClauseEnd;

  /**
   * Creates a switch operation for switch cases from [clauseStart, clauseEnd] interval
   *
   * @param prev parent operation
   * @param statement switch statement corresponding to given operation.
   * @param clauseTypes list of types for every clause of the statement
   * @param clauseStart inclusive start of branch range
   * @param clauseEnd inclusive end of branch range
   */
  public JSNarrowTypeBySwitchOperationBase(@NotNull JSTypeOperation prev,
                                           @NotNull JSSwitchStatement statement,
                                           @NotNull List<JSType> clauseTypes,
                                           int clauseStart, int clauseEnd) {
    super(prev);

    // Callers must pass a non-empty range; a single clause has start equal to end.
    assert clauseStart <= clauseEnd;

    myClauseStart = clauseStart;
    myClauseEnd = clauseEnd;
    myAllClauseTypes = clauseTypes;
    myIsSyntheticDefault = clauseStart == -1 && clauseEnd == -1;
    // The synthetic default [-1, -1] is tested first so that no clause is read at index -1.
    myHasDefaultClause = myIsSyntheticDefault || hasDefaultSwitchBranch(statement.getCaseClauses(), clauseStart, clauseEnd);
  }

  private static boolean hasDefaultSwitchBranch(@NotNull JSCaseClause[] clauses, int clauseStart, int clauseEnd) {
    // Inclusive range: clauseStart 0 and clauseEnd 2 check clauses 0, 1 and 2.
    for (int i = clauseStart; i < clauseEnd + 1; ++i) {
      if (clauses[i].isDefault()) return true;
    }
    return false;
  }
}
