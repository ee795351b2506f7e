// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

public class FileSaverDescriptor extends FileChooserDescriptor {
  private final String[] myExtensions;

  public FileSaverDescriptor(@NotNull String title, @NotNull String description, String @NotNull ... extensions) {
    super(true, true, true, true, false, false);
    setTitle(title);
    setDescription(description);
    myExtensions = extensions;
  }
}
