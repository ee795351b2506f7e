/*
 * Holds one SystemJS module-path rule: a pattern, the single path it maps to, and whether it came
 * from a path entry or a map entry.
 */
package com.intellij.lang.javascript.frameworks.systemjs;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class SystemJSPathSubstitution implements JSModulePathSubstitution {
  private final String myPattern;
  private final String myMapping;
  private final SystemJSPathSubstitutionType myType;

  enum SystemJSPathSubstitutionType {PATH, MAP}

  public SystemJSPathSubstitution(String pattern, String mapping, SystemJSPathSubstitutionType type) {
    myPattern = pattern;
    myMapping = mapping;
    myType = type;
  }

  @NotNull
  @Override
  public Collection<String> getMappings() {
    // createMaybeSingletonList yields an empty list when myMapping is null, otherwise a
    // one-element list.
    return ContainerUtil.createMaybeSingletonList(myMapping);
  }

  @NotNull
  @Override
  public String getPattern() {
    return myPattern;
  }

  @Override
  public boolean canStartWith() {
    return myType == SystemJSPathSubstitutionType.MAP || myPattern.endsWith(":");
  }
}
