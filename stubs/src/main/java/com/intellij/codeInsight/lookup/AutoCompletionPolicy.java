// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

/**
 * Whether a single matching item may be inserted without showing the list.
 */
public enum AutoCompletionPolicy {
  SETTINGS_DEPENDENT,
  NEVER_AUTOCOMPLETE;

  /**
   * The element with this policy.
   */
  @NotNull
  public <T extends LookupElement> LookupElement applyPolicy(@NotNull T element) {
    AutoCompletionPolicy policy = this;
    return new LookupElementDecorator<T>(element) {
      @NotNull
      @Override
      public AutoCompletionPolicy getAutoCompletionPolicy() {
        return policy;
      }
    };
  }
}
