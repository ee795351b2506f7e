// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages;

import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;

/**
 * A usage view entry for a usage info.
 */
public class UsageInfo2UsageAdapter implements Usage {
  private final UsageInfo myUsageInfo;

  public UsageInfo2UsageAdapter(@NotNull UsageInfo usageInfo) {
    myUsageInfo = usageInfo;
  }

  @NotNull
  public UsageInfo getUsageInfo() {
    return myUsageInfo;
  }
}
