// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

import com.intellij.openapi.util.io.DataInputOutputUtilRt;

public final class DataInputOutputUtil extends DataInputOutputUtilRt {
  private DataInputOutputUtil() {
  }
}
