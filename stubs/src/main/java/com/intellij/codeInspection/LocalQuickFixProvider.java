// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import org.jetbrains.annotations.Nullable;

/**
 * A reference that offers fixes when it cannot be resolved.
 */
public interface LocalQuickFixProvider {
  LocalQuickFix @Nullable [] getQuickFixes();
}
