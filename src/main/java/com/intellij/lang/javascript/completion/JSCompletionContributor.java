package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the state of the JavaScript completion running now: whether it is the smart (type
 * matching) kind, and the classes smart completion has already offered, which the other variants
 * then leave out. It runs first, so the other JavaScript contributors see the state of the
 * current completion.
 */
public class JSCompletionContributor extends CompletionContributor {
  private static volatile JSCompletionContributor ourInstance;

  private volatile boolean myDoingSmartCodeCompleteAction;
  private final Set<String> myAlreadyUsedClasses = ConcurrentHashMap.newKeySet();

  public JSCompletionContributor() {
    // The contributor created last is the one getInstance hands out.
    ourInstance = this;
  }

  @NotNull
  public static JSCompletionContributor getInstance() {
    JSCompletionContributor instance = ourInstance;
    if (instance == null) {
      instance = new JSCompletionContributor();
    }
    return instance;
  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // Reset at the start of every completion, so no state from an earlier completion leaks into
    // this one.
    myDoingSmartCodeCompleteAction = parameters.getCompletionType() == CompletionType.SMART;
    myAlreadyUsedClasses.clear();
    // The registered providers run only after the state is set, so they read it for this
    // completion.
    super.fillCompletionVariants(parameters, result);
  }

  public boolean isDoingSmartCodeCompleteAction() {
    return myDoingSmartCodeCompleteAction;
  }

  /**
   * Qualified names of the classes offered by smart completion in the current completion; the
   * set is filled by its callers.
   */
  @NotNull
  public Set<String> getAlreadyUsedClassesSet() {
    return myAlreadyUsedClasses;
  }

  /**
   * Orders items by their JavaScript priority (see {@link JSLookupPriority}), higher first, on top
   * of the default order.
   */
  @NotNull
  public static CompletionSorter createOwnSorter(@NotNull CompletionParameters parameters) {
    // The weight depends only on the item, not on the typed prefix.
    return CompletionSorter.defaultSorter(parameters).weigh(new LookupElementWeigher("jsPriority", true, false) {
      @Override
      public Comparable weigh(@NotNull LookupElement element) {
        // Each item is weighed by its JavaScript priority.
        return JSCompletionUtil.getLookupElementPriority(element);
      }
    });
  }
}
