// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * Which members of a scope or object the variables view shows, and under which names; by default all, under the names
 * the VM gives them.
 */
public interface MemberFilter {
  default boolean isMemberVisible(@NotNull Variable variable) {
    return true;
  }

  /**
   * Variables the view shows besides the members (expressions whose values are of interest).
   */
  @NotNull
  default Collection<Variable> getAdditionalVariables() {
    return Collections.emptyList();
  }

  /**
   * The name the variable is shown under: its name in the source when the VM runs generated code.
   */
  @NotNull
  default String rawNameToSource(@NotNull Variable variable) {
    return variable.getName();
  }

  /**
   * The name in the VM of a name of the source, null when it has no other.
   */
  @Nullable
  default String sourceNameToRaw(@NotNull String name) {
    return null;
  }

  default boolean hasNameMappings() {
    return false;
  }
}
