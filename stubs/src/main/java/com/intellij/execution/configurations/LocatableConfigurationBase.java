// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.WriteExternalException;
import javax.swing.Icon;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocatableConfigurationBase extends UserDataHolderBase implements RunConfiguration {
  private final Project myProject;
  private final ConfigurationFactory myFactory;
  private String myName;

  protected LocatableConfigurationBase(@NotNull Project project, @Nullable ConfigurationFactory factory, @Nullable String name) {
    myProject = project;
    myFactory = factory;
    myName = name == null ? "" : name;
  }

  @Override
  public final Project getProject() {
    return myProject;
  }

  @Nullable
  @Override
  public ConfigurationFactory getFactory() {
    return myFactory;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @Override
  public void setName(String name) {
    myName = name == null ? "" : name;
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return myFactory == null ? null : myFactory.getIcon();
  }

  @Nullable
  public String suggestedName() {
    return null;
  }

  /**
   * Names the configuration after what it runs ({@link #suggestedName()}), when it suggests a name.
   */
  public void setGeneratedName() {
    String name = suggestedName();
    if (name != null) {
      setName(name);
    }
  }

  @Nullable
  public String getActionName() {
    String name = suggestedName();
    return name != null ? name : myName;
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    String name = element.getAttributeValue("name");
    if (name != null) {
      myName = name;
    }
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    element.setAttribute("name", myName);
  }

  @Override
  public LocatableConfigurationBase clone() {
    return (LocatableConfigurationBase)super.clone();
  }
}
