// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

/**
 * General settings of the application, kept in memory.
 */
public class GeneralSettings {
  private static final GeneralSettings ourInstance = new GeneralSettings();

  private boolean myUseSafeWrite = true;

  @NotNull
  public static GeneralSettings getInstance() {
    return ourInstance;
  }

  public boolean isUseSafeWrite() {
    return myUseSafeWrite;
  }

  public void setUseSafeWrite(boolean useSafeWrite) {
    myUseSafeWrite = useSafeWrite;
  }
}
