// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.util.NotNullLazyValue;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A configuration type that is its own single factory.
 */
public abstract class SimpleConfigurationType extends ConfigurationFactory implements ConfigurationType {
  private final String myId;
  private final String myName;
  private final String myDescription;
  private final NotNullLazyValue<? extends Icon> myIcon;

  protected SimpleConfigurationType(@NotNull String id,
                                    @NotNull String name,
                                    @Nullable String description,
                                    @NotNull NotNullLazyValue<? extends Icon> icon) {
    myId = id;
    myName = name;
    myDescription = description == null ? name : description;
    myIcon = icon;
  }

  @NotNull
  @Override
  public final String getId() {
    return myId;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return myName;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getConfigurationTypeDescription() {
    return myDescription;
  }

  @Override
  public Icon getIcon() {
    return myIcon.getValue();
  }

  @NotNull
  @Override
  public ConfigurationType getType() {
    return this;
  }

  @Override
  public final ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{this};
  }

  @NotNull
  public String getTag() {
    return myId;
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return null;
  }
}
