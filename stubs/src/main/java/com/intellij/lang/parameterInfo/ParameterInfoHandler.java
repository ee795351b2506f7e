// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.parameterInfo;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the element whose parameters are shown at the caret and presents them ({@code codeInsight.parameterInfo}).
 */
public interface ParameterInfoHandler<ParameterOwner, ParameterType> {
  default boolean couldShowInLookup() {
    return false;
  }

  @Nullable
  default Object[] getParametersForLookup(LookupElement item, ParameterInfoContext context) {
    return null;
  }

  @Nullable
  ParameterOwner findElementForParameterInfo(@NotNull CreateParameterInfoContext context);

  void showParameterInfo(@NotNull ParameterOwner element, @NotNull CreateParameterInfoContext context);

  @Nullable
  ParameterOwner findElementForUpdatingParameterInfo(@NotNull UpdateParameterInfoContext context);

  void updateParameterInfo(@NotNull ParameterOwner parameterOwner, @NotNull UpdateParameterInfoContext context);

  void updateUI(ParameterType p, @NotNull ParameterInfoUIContext context);
}
