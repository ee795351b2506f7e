// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.sourcemap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.AbstractList;
import java.util.List;

/**
 * Mapping entries ordered by their generated position.
 */
public class Mappings extends AbstractList<MappingEntry> {
  private final List<MappingEntry> myEntries;

  public Mappings(@NotNull List<MappingEntry> entries) {
    myEntries = entries;
  }

  @Override
  public MappingEntry get(int index) {
    return myEntries.get(index);
  }

  @Override
  public int size() {
    return myEntries.size();
  }

  /**
   * The last entry of the line that starts at or before the column.
   */
  @Nullable
  public MappingEntry get(int line, int column) {
    MappingEntry result = null;
    for (MappingEntry entry : myEntries) {
      if (entry.getGeneratedLine() == line && entry.getGeneratedColumn() <= column) {
        result = entry;
      }
    }
    return result;
  }

  @Nullable
  public MappingEntry getNext(@Nullable MappingEntry entry) {
    int index = entry == null ? -1 : myEntries.indexOf(entry);
    return index < 0 || index + 1 >= myEntries.size() ? null : myEntries.get(index + 1);
  }

  @Nullable
  public MappingEntry getNextOnTheSameLine(@NotNull MappingEntry entry) {
    MappingEntry next = getNext(entry);
    return next != null && next.getGeneratedLine() == entry.getGeneratedLine() ? next : null;
  }
}
