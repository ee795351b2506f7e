// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usageView;

import com.intellij.psi.ElementDescriptionLocation;
import com.intellij.psi.ElementDescriptionProvider;
import org.jetbrains.annotations.Nullable;

/**
 * An element described by its kind, as the usage view shows it ("function", "class", ...).
 */
public final class UsageViewTypeLocation extends ElementDescriptionLocation {
  public static final UsageViewTypeLocation INSTANCE = new UsageViewTypeLocation();

  private UsageViewTypeLocation() {
  }

  @Nullable
  @Override
  public ElementDescriptionProvider getDefaultProvider() {
    // No fallback provider here, unlike the IntelliJ class.
    return null;
  }
}
