/*
 * Default helpers for a path pattern with an optional "*" wildcard and the mapping strings that
 * substitute for it.
 */
package com.intellij.lang.javascript.frameworks.modules;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface JSModulePathSubstitution extends JSModulePattern, JSModuleMappingInfo {
  @NotNull
  Collection<String> getMappings();

  @NotNull
  @Override
  default String getMappedName() {
    return JSPathMappingsUtil.getPatternOrMappingWithoutStar(getPattern());
  }

  default boolean isExact() {
    return !getPattern().contains("*");
  }

  default String getPathPrefix(@NotNull String mapping) {
    int i = mapping.indexOf("*");
    String mappingBeforeStar = i >= 0 ? mapping.substring(0, i) : mapping;
    i = mappingBeforeStar.lastIndexOf('/');
    return i >= 0 ? mappingBeforeStar.substring(0, i) : null;
  }

  /**
   * @param mapping some mapping for the pattern
   * @return mapped string to replace {@code *} in pattern
   */
  @NotNull
  default String getMappedString(@NotNull String mapping) {
    String pathPrefix = getPathPrefix(mapping);
    return pathPrefix != null ? mapping.substring(pathPrefix.length()) : mapping;
  }

  @NotNull
  default String applyPattern(@NotNull String matchedPart) {
    // Replaces every star in the pattern, not only the first.
    return getPattern().replace("*", matchedPart);
  }
}
