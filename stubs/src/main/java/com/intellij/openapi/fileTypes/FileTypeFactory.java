// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Registers file types ({@code fileTypeFactory}).
 */
public abstract class FileTypeFactory {
  public abstract void createFileTypes(@NotNull FileTypeConsumer consumer);
}
