/*
 * Immutable holder of a resolve result's extra facts: the import used, a problem key and a type
 * substitutor. The fields are package-visible and read directly by JSResolveResult, and the
 * package-private constructor limits creation to this package. equals and hashCode cover all three
 * fields.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class JSResolveStatus {
  @Nullable
  final JSElement myImportUsed;
  @Nullable
  final String myResolveProblem;
  private final JSTypeSubstitutor mySubstitutor;

  JSResolveStatus(@Nullable JSElement importUsed, @Nullable String resolveProblem, @Nullable JSTypeSubstitutor substitutor) {
    myImportUsed = importUsed;
    myResolveProblem = resolveProblem;
    mySubstitutor = substitutor;
  }

  @Nullable
  public JSTypeSubstitutor getSubstitutor() {
    return mySubstitutor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JSResolveStatus that = (JSResolveStatus)o;
    return Objects.equals(myImportUsed, that.myImportUsed) &&
           Objects.equals(myResolveProblem, that.myResolveProblem) &&
           Objects.equals(mySubstitutor, that.mySubstitutor);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myImportUsed, myResolveProblem, mySubstitutor);
  }

  @Override
  public String toString() {
    // Prints the problem key in full, but only whether an import and a substitutor are present.
    return "JSResolveStatus{" +
           "hasImportUsed=" + (myImportUsed != null) +
           ", myResolveProblem='" + myResolveProblem + '\'' +
           ", hasSubstitutor=" + (mySubstitutor != null) +
           '}';
  }
}
