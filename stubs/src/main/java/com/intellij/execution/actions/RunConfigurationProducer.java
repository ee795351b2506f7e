// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class RunConfigurationProducer<T extends RunConfiguration> {
  public static final ExtensionPointName<RunConfigurationProducer<?>> EP_NAME =
    ExtensionPointName.create("com.intellij.runConfigurationProducer");

  /**
   * Abstract here; the host returns the constructor's factory.
   */
  @NotNull
  public abstract ConfigurationFactory getConfigurationFactory();

  protected abstract boolean setupConfigurationFromContext(@NotNull T configuration,
                                                           @NotNull ConfigurationContext context,
                                                           @NotNull Ref<PsiElement> sourceElement);

  public abstract boolean isConfigurationFromContext(@NotNull T configuration, @NotNull ConfigurationContext context);
}
