// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import org.jetbrains.annotations.NotNull;

/**
 * An item with a priority (higher first), an explicit proximity and a group.
 */
public final class PrioritizedLookupElement<T extends LookupElement> extends LookupElementDecorator<T> {
  private final double myPriority;
  private final int myExplicitProximity;
  private final int myGrouping;

  /**
   * Nothing orders items by priority, grouping or explicit proximity in this stub, because its
   * default sorter has no weighers, unlike IntelliJ, where these three values are weighed when the
   * list is sorted.
   */
  private PrioritizedLookupElement(@NotNull T delegate, double priority, int grouping, int explicitProximity) {
    super(delegate);
    myPriority = priority;
    myGrouping = grouping;
    myExplicitProximity = explicitProximity;
  }

  public double getPriority() {
    return myPriority;
  }

  public int getGrouping() {
    return myGrouping;
  }

  public int getExplicitProximity() {
    return myExplicitProximity;
  }

  /**
   * The element with the priority; an element that already has one gets it replaced.
   */
  @NotNull
  public static LookupElement withPriority(@NotNull LookupElement element, double priority) {
    LookupElement delegate = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getDelegate() : element;
    int grouping = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getGrouping() : 0;
    int proximity = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getExplicitProximity() : 0;
    return new PrioritizedLookupElement<>(delegate, priority, grouping, proximity);
  }

  @NotNull
  public static LookupElement withGrouping(@NotNull LookupElement element, int grouping) {
    LookupElement delegate = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getDelegate() : element;
    double priority = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getPriority() : 0;
    int proximity = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getExplicitProximity() : 0;
    return new PrioritizedLookupElement<>(delegate, priority, grouping, proximity);
  }

  @NotNull
  public static LookupElement withExplicitProximity(@NotNull LookupElement element, int explicitProximity) {
    LookupElement delegate = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getDelegate() : element;
    double priority = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getPriority() : 0;
    int grouping = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getGrouping() : 0;
    return new PrioritizedLookupElement<>(delegate, priority, grouping, explicitProximity);
  }
}
