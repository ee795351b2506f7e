// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.sourcemap;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoded source map: the mappings from positions of a generated file to positions of its sources.
 */
public class SourceMap {
  private final Mappings myGeneratedMappings;
  private final SourceResolver mySourceResolver;
  private final boolean myHasNameMappings;

  public SourceMap(@NotNull Mappings generatedMappings, @NotNull SourceResolver sourceResolver, boolean hasNameMappings) {
    myGeneratedMappings = generatedMappings;
    mySourceResolver = sourceResolver;
    myHasNameMappings = hasNameMappings;
  }

  @NotNull
  public Mappings getGeneratedMappings() {
    return myGeneratedMappings;
  }

  @NotNull
  public SourceResolver getSourceResolver() {
    return mySourceResolver;
  }

  /**
   * Whether the mappings carry the names of the source identifiers.
   */
  public boolean getHasNameMappings() {
    return myHasNameMappings;
  }

  /**
   * The mappings into the source with the index.
   */
  @NotNull
  public Mappings findSourceMappings(int sourceIndex) {
    // The result keeps generated order, unlike the host's, which sorts by source position.
    List<MappingEntry> entries = new ArrayList<>();
    for (MappingEntry entry : myGeneratedMappings) {
      if (entry.getSource() == sourceIndex) entries.add(entry);
    }
    return new Mappings(entries);
  }
}
