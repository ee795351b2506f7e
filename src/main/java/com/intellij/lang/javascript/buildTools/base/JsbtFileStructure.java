package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The tasks a build file (a Gruntfile, a gulpfile, a package.json) defines, as its build tool lists them.
 */
public abstract class JsbtFileStructure {
  @NotNull private final VirtualFile myBuildfile;

  protected JsbtFileStructure(@NotNull VirtualFile buildfile) {
    myBuildfile = buildfile;
  }

  @NotNull
  public VirtualFile getBuildfile() {
    return myBuildfile;
  }

  @NotNull
  public abstract List<String> getTaskNames();

  @Override
  public String toString() {
    // Gives the class name and the path of the build file, for logs and debugging.
    return getClass().getSimpleName() + "(" + myBuildfile.getPath() + ")";
  }
}
