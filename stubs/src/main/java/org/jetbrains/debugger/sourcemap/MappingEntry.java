// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.sourcemap;

import org.jetbrains.annotations.Nullable;

/**
 * A mapping of a source map: a position (0-based) of the generated file and the position of the source it comes from.
 */
public interface MappingEntry {
  int getGeneratedLine();

  int getGeneratedColumn();

  /**
   * The index of the source in the map's list of sources.
   */
  int getSource();

  int getSourceLine();

  int getSourceColumn();

  /**
   * The name of the source identifier the generated code at the position is of, null when the map names none.
   */
  @Nullable
  String getName();
}
