// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

public final class ConfigurationTypeUtil {
  private static final Map<Class<?>, ConfigurationType> ourTypes = new HashMap<>();

  private ConfigurationTypeUtil() {
  }

  /**
   * Returns the one registered instance of the type, made on first request.
   */
  @NotNull
  public static synchronized <T extends ConfigurationType> T findConfigurationType(@NotNull Class<T> configurationTypeClass) {
    ConfigurationType type = ourTypes.get(configurationTypeClass);
    if (type == null) {
      try {
        // Made by reflection here; the host finds the registered extension.
        java.lang.reflect.Constructor<T> constructor = configurationTypeClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        type = constructor.newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + configurationTypeClass.getName(), e);
      }
      ourTypes.put(configurationTypeClass, type);
    }
    return configurationTypeClass.cast(type);
  }
}
