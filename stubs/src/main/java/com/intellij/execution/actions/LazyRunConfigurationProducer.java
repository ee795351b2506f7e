// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.RunConfiguration;

/**
 * A producer whose configuration factory is looked up only when first needed.
 */
public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> extends RunConfigurationProducer<T> {
}
