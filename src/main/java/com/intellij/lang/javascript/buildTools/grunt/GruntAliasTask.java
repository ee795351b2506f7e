/*
 * A GruntTask that also carries a fixed list of dependency task names, copied once when it is
 * built and returned unchanged on every call.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntAliasTask extends GruntTask {

  private final ImmutableList<String> myDependencies;

  public GruntAliasTask(@NotNull GruntfileStructure structure,
                        @NotNull String name,
                        @Nullable String info,
                        @Nullable String filePath,
                        boolean multiTask,
                        @NotNull List<String> dependencies) {
    super(structure, name, info, filePath, multiTask);
    // The copy keeps later edits to the caller's list from showing through; Guava's copyOf throws
    // on null elements, so every dependency name must be non-null.
    myDependencies = ImmutableList.copyOf(dependencies);
  }

  @NotNull
  public ImmutableList<String> getDependencies() {
    return myDependencies;
  }
}
