package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.resolve.processors.JSCandidateResultProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A resolve processor that hands the declarations it accepts to a result sink. A declaration the
 * sink accepts but that may not be used at the place (a private member, an instance member on the
 * static side...) is given to the sink as a candidate with the reason instead.
 */
public class SinkResolveProcessor<T extends ResultSink> extends ResolveProcessor implements JSCandidateResultProcessor {
  @NotNull private final T myResultSink;
  private boolean myEncounteredXmlLiteral;
  private boolean myNoMoreResultsPossible;
  @Nullable private PsiElement myPlaceTopParent;

  public SinkResolveProcessor(@NotNull T resultSink) {
    this(resultSink.getName(), resultSink);
  }

  public SinkResolveProcessor(@Nullable String name, @NotNull T resultSink) {
    this(name, resultSink.place, resultSink);
  }

  public SinkResolveProcessor(@Nullable String name, @Nullable PsiElement place, @NotNull T resultSink) {
    super(name, place);
    myResultSink = resultSink;
  }

  @NotNull
  public T getResultSink() {
    return myResultSink;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Elements the sink rejects are skipped and the walk goes on.
    if (!myResultSink.accepts(element)) return true;
    String problem = accessibilityProcessingHandler.getAccessibilityProblem(element, this);
    if (problem != null) {
      elementIsNotAccessible(element);
      // An inaccessible match becomes a candidate and the walk goes on, so an accessible
      // declaration found later still becomes a result.
      myResultSink.addCandidateResult(element, false, problem);
      return true;
    }
    boolean proceed = executeAcceptedElement(element, state);
    // A stop requested by the sink is remembered for noMoreResultsPossible.
    if (!proceed) myNoMoreResultsPossible = true;
    return proceed;
  }

  /**
   * Takes a declaration the sink accepts and that may be used at the place: gives it to the sink as a
   * found declaration.
   *
   * @return whether the walk should go on
   */
  protected boolean executeAcceptedElement(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Subclasses that override this stop the walk by returning false.
    return myResultSink.addResult(element, state, getPlaceTopParent());
  }

  /**
   * Gives the element to the sink as a found declaration, with no checks.
   */
  public void addResult(@NotNull PsiElement element) {
    // The sink's answer is ignored here, so this never sets noMoreResultsPossible.
    myResultSink.addResult(element, ResolveState.initial(), getPlaceTopParent());
  }

  /**
   * Gives the element to the sink as a candidate: it may be what is looked for (it was found
   * through a type that may have any member), or it matches but has the problem.
   */
  public void addPossibleCandidateResult(@NotNull PsiElement element, @Nullable String problemKey) {
    // Without a problem key the element is a possible match; with a key it is a match that has
    // that problem, as in execute.
    myResultSink.addCandidateResult(element, problemKey == null, problemKey);
  }

  @Override
  public void executeCandidateResult(@NotNull PsiElement element, @NotNull String problemKey) {
    addPossibleCandidateResult(element, problemKey);
  }

  /**
   * Called for a declaration that matches but may not be used at the place.
   */
  protected void elementIsNotAccessible(PsiElement element) {
  }

  /**
   * The child of the file that holds the place.
   */
  @Nullable
  protected PsiElement getPlaceTopParent() {
    // Computed once and cached; it stays null when there is no place.
    if (myPlaceTopParent == null && place != null) {
      PsiElement element = place;
      // Climbs until the parent is a file; with no file above, it ends at the topmost element.
      while (element.getParent() != null && !(element.getParent() instanceof PsiFile)) {
        element = element.getParent();
      }
      myPlaceTopParent = element;
    }
    return myPlaceTopParent;
  }

  /**
   * Whether the sink stopped the walk: nothing found later can change the result.
   */
  public boolean noMoreResultsPossible() {
    return myNoMoreResultsPossible;
  }

  /**
   * Whether the walk went through an XML (E4X) literal, whose members are not declared.
   */
  public boolean isEncounteredXmlLiteral() {
    return myEncounteredXmlLiteral;
  }

  public void setEncounteredXmlLiteral(boolean encounteredXmlLiteral) {
    myEncounteredXmlLiteral = encounteredXmlLiteral;
  }

  /**
   * Whether a member of a type that may have any member (a dynamic class) was looked for, so a
   * missing member proves nothing.
   */
  public boolean processingEncounteredAnyTypeAccess() {
    return isEncounteredDynamicClasses();
  }

  /**
   * The last result given to the sink.
   */
  @Nullable
  public PsiElement getResult() {
    return myResultSink.getResult();
  }

  /**
   * The results given to the sink, null when there are none.
   */
  @Nullable
  public List<PsiElement> getResults() {
    return myResultSink.getResults();
  }

  @NotNull
  public ResolveResult[] getResultsAsResolveResults() {
    // A sink that keeps resolve results itself gives them directly.
    if (myResultSink instanceof ResolveResultSink) {
      return ((ResolveResultSink)myResultSink).getResultsAsResolveResults();
    }
    List<ResolveResult> results = new ArrayList<>();
    List<PsiElement> elements = getResults();
    // No results gives the shared empty array.
    if (elements == null) return ResolveResult.EMPTY_ARRAY;
    for (PsiElement element : elements) {
      // Null entries are skipped, not wrapped.
      if (element != null) results.add(new JSResolveResult(element));
    }
    return results.toArray(ResolveResult.EMPTY_ARRAY);
  }
}
