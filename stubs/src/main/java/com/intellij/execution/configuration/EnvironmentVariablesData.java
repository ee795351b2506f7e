// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configuration;

import com.intellij.execution.configurations.GeneralCommandLine;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * User-set environment variables, and whether the system environment is passed on too.
 */
public final class EnvironmentVariablesData {
  public static final EnvironmentVariablesData DEFAULT = new EnvironmentVariablesData(Collections.emptyMap(), true);

  private static final String ENVS = "envs";
  private static final String PASS_PARENT_ENVS = "pass-parent-envs";
  private static final String ENV = EnvironmentVariablesComponent.ENV;
  private static final String NAME = EnvironmentVariablesComponent.NAME;
  private static final String VALUE = EnvironmentVariablesComponent.VALUE;

  private final Map<String, String> myEnvs;
  private final boolean myPassParentEnvs;

  private EnvironmentVariablesData(@NotNull Map<String, String> envs, boolean passParentEnvs) {
    myEnvs = Collections.unmodifiableMap(new LinkedHashMap<>(envs));
    myPassParentEnvs = passParentEnvs;
  }

  @NotNull
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  @NotNull
  public static EnvironmentVariablesData create(@NotNull Map<String, String> envs, boolean passParentEnvs) {
    if (passParentEnvs && envs.isEmpty()) {
      return DEFAULT;
    }
    return new EnvironmentVariablesData(envs, passParentEnvs);
  }

  /**
   * Reads the {@code <envs>} child of the element; missing data gives {@link #DEFAULT}.
   */
  @NotNull
  public static EnvironmentVariablesData readExternal(@NotNull Element element) {
    Element envsElement = element.getChild(ENVS);
    if (envsElement == null) {
      return DEFAULT;
    }
    Map<String, String> envs = new LinkedHashMap<>();
    for (Object child : envsElement.getChildren(ENV)) {
      Element envElement = (Element)child;
      String name = envElement.getAttributeValue(NAME);
      String value = envElement.getAttributeValue(VALUE);
      if (name != null && value != null) {
        envs.put(name, value);
      }
    }
    String passParentValue = element.getAttributeValue(PASS_PARENT_ENVS);
    boolean passParent = passParentValue == null || Boolean.parseBoolean(passParentValue);
    return create(envs, passParent);
  }

  public void writeExternal(@NotNull Element parent) {
    Element envsElement = new Element(ENVS);
    for (Map.Entry<String, String> entry : myEnvs.entrySet()) {
      envsElement.addContent(new Element(ENV).setAttribute(NAME, entry.getKey()).setAttribute(VALUE, entry.getValue()));
    }
    parent.addContent(envsElement);
    if (!myPassParentEnvs) {
      parent.setAttribute(PASS_PARENT_ENVS, "false");
    }
  }

  /**
   * Adds the variables to the command line and sets whether it gets the system environment.
   */
  public void configureCommandLine(@NotNull GeneralCommandLine commandLine, boolean consoleParentEnvs) {
    if (myPassParentEnvs) {
      commandLine.withParentEnvironmentType(consoleParentEnvs ? GeneralCommandLine.ParentEnvironmentType.CONSOLE
                                                              : GeneralCommandLine.ParentEnvironmentType.SYSTEM);
    }
    else {
      commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.NONE);
    }
    commandLine.withEnvironment(myEnvs);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (!(o instanceof EnvironmentVariablesData)) return false;
    EnvironmentVariablesData data = (EnvironmentVariablesData)o;
    return myPassParentEnvs == data.myPassParentEnvs && myEnvs.equals(data.myEnvs);
  }

  @Override
  public int hashCode() {
    return 31 * myEnvs.hashCode() + (myPassParentEnvs ? 1 : 0);
  }

  @Override
  public String toString() {
    return "envs=" + myEnvs + ", passParentEnvs=" + myPassParentEnvs;
  }
}
