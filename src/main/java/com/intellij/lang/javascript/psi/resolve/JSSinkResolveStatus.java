/*
 * Pairs a JSResolveStatus, built from an import element, an explicit problem text and a type
 * substitutor, with a completeness flag, and defines equality over both values.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;

import org.jetbrains.annotations.Nullable;

class JSSinkResolveStatus {
  @Nullable final JSResolveStatus myResolveStatus;
  final boolean myIsComplete;

  JSSinkResolveStatus(@Nullable JSElement _import, boolean complete, @Nullable String explicitProblem, @Nullable JSTypeSubstitutor substitutor) {
    myResolveStatus = new JSResolveStatus(_import, explicitProblem, substitutor);
    myIsComplete = complete;
  }

  @Nullable
  public String getResolveProblem() { return myResolveStatus != null ? myResolveStatus.myResolveProblem : null; }
  @Nullable
  public JSTypeSubstitutor getTypeSubstitutor() { return myResolveStatus != null ? myResolveStatus.getSubstitutor() : null; }

  /**
   * Two statuses are equal only when both the completeness flag and the wrapped resolve status
   * match. hashCode combines the same two values with the usual 31 multiplier, so it stays
   * consistent with equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JSSinkResolveStatus status = (JSSinkResolveStatus)o;

    if (myIsComplete != status.myIsComplete) return false;
    //noinspection RedundantIfStatement
    if (myResolveStatus != null ? !myResolveStatus.equals(status.myResolveStatus) : status.myResolveStatus != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myResolveStatus != null ? myResolveStatus.hashCode() : 0;
    result = 31 * result + (myIsComplete ? 1 : 0);
    return result;
  }
}
