// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

/**
 * A place where an element is described, e.g. a usage view or a refactoring dialog.
 */
public abstract class ElementDescriptionLocation {
  @Nullable
  public abstract ElementDescriptionProvider getDefaultProvider();
}
