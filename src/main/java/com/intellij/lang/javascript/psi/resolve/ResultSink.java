/*
 * Collects resolve results in insertion order, pairing each with the nesting level current when it
 * was added, and reports whether the place is ActionScript or TypeScript. Callers move the nesting
 * level with setNestingLevel as the walk proceeds, addResult records it, and
 * getNestingLevelForResultElement reads it back with special cases for the implicit arguments
 * variable and properties. The hook methods accept everything or do nothing unless overridden.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.util.SmartList;

import gnu.trove.TIntArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class ResultSink {
  protected int myCurrentNestingLevel = 0;
  /**
   * Parallel to myResults: entry i is the nesting level at which result i was added.
   */
  private final TIntArrayList myNestingLevels = new TIntArrayList();
  @Nullable private final DialectOptionHolder myHolder;

  @Nullable public final PsiElement place;
  /**
   * Stays null until the first addResult, so getResults returns null rather than an empty list.
   */
  @Nullable protected List<PsiElement> myResults;

  public ResultSink(@Nullable PsiElement _place) {
    place = _place;
    myHolder = place != null? DialectDetector.dialectOfElement(place):null;
  }

  public boolean isActionScript() {
    return myHolder != null && myHolder.isECMA4;
  }

  public boolean isTypeScript() {
    return myHolder != null && myHolder.isTypeScript;
  }

  @Nullable
  public abstract String getName();

  @Nullable  // last result
  public PsiElement getResult() {
    // Returns the most recently added result.
    return myResults != null ? myResults.get(myResults.size() - 1):null;
  }

  @Nullable
  public List<PsiElement> getResults() {
    return myResults;
  }

  public int getResultCount() {
    return myResults != null ? myResults.size() : 0;
  }

  /**
   * Ignores state and placeTopParent, stores null elements too, and always returns true.
   */
  public boolean addResult(@Nullable PsiElement element, @Nullable ResolveState state, @Nullable PsiElement placeTopParent) {
    if (myResults == null) myResults = new SmartList<>();
    myResults.add(element);
    myNestingLevels.add(myCurrentNestingLevel);
    return true;
  }

  protected int getNestingLevelForResultElement(PsiElement namedElement, int indexInResults) {
    int nestingLevel = myNestingLevels.get(indexInResults);
    // The implicit arguments variable gets level -1.
    if (namedElement instanceof ImplicitJSVariableImpl &&
        "arguments".equals(((ImplicitJSVariableImpl)namedElement).getName())) {
      nestingLevel = -1;
    }

    // A property takes the highest recorded level across all results, e.g. levels 0, 2, 1 give 2;
    // a negative-only list still gives 0, since the maximum starts there.
    if (namedElement instanceof JSProperty) {
      int maxNesting = 0;

      for(int j = 0; j < myNestingLevels.size(); ++j) {
        maxNesting = Math.max(maxNesting, myNestingLevels.getQuick(j));
      }
      nestingLevel = maxNesting;
    }

    return nestingLevel;
  }

  public boolean accepts(PsiElement variable) { return true; }
  public void startingParent(final PsiElement parent, ResolveProcessor resolveProcessor) { }

  public void addCandidateResult(PsiElement namedElement, boolean currentElement, @Nullable String info) { }
  public boolean skipTopLevelItems() {
    return false;
  }

  public boolean needTopLevelClassName(final String clsName) {
    return true;
  }

  public int getNestingLevel() {
    return myCurrentNestingLevel;
  }

  public void setNestingLevel(int nestingLevel) {
    myCurrentNestingLevel = nestingLevel;
  }
}
