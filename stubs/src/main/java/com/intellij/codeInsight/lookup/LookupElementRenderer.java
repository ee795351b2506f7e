// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * Fills the presentation of an item.
 */
public abstract class LookupElementRenderer<T extends LookupElement> {
  public abstract void renderElement(T element, LookupElementPresentation presentation);

  /**
   * This renderer with another icon; a renderer that keeps no icon returns itself.
   */
  public LookupElementRenderer<T> copyWithIcon(@NotNull Icon icon) {
    return this;
  }

  /**
   * This renderer for a partial item; a renderer that does not tell them apart returns itself.
   */
  @NotNull
  public LookupElementRenderer<T> copyWithPartial(boolean isPartial) {
    return this;
  }
}
