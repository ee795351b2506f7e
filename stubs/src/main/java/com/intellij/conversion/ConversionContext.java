// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.conversion;

import java.io.File;
import org.jetbrains.annotations.Nullable;

public interface ConversionContext {
  @Nullable
  File getSettingsBaseDir();
}
