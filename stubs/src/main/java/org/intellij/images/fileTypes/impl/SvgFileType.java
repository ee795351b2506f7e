// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.images.fileTypes.impl;

import com.intellij.openapi.fileTypes.FileType;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SvgFileType implements FileType {
  public static final SvgFileType INSTANCE = new SvgFileType();

  private SvgFileType() {
  }

  @NotNull
  @Override
  public String getName() {
    return "SVG";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Scalable Vector Graphics";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "svg";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    // Gives no icon in this stub, while the IDE shows its own icon for SVG files.
    return null;
  }

  @Override
  public boolean isBinary() {
    return false;
  }
}
