// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.conversion;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public abstract class ProjectConverter {
  public boolean isConversionNeeded() {
    return false;
  }

  public Collection<File> getAdditionalAffectedFiles() {
    return Collections.emptyList();
  }

  public void postProcessingFinished() throws CannotConvertException {
  }
}
