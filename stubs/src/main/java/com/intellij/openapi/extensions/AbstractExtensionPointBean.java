// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.picocontainer.PicoContainer;

/**
 * A bean read from the plug-in descriptor that names classes to create.
 */
public abstract class AbstractExtensionPointBean {
  @Nullable
  public PluginId getPluginId() {
    return null;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <T> T instantiate(@NotNull String className, @NotNull PicoContainer container) throws ClassNotFoundException {
    // The container argument is ignored, so only no-argument constructors work here.
    Class<?> aClass = Class.forName(className, true, getClass().getClassLoader());
    try {
      java.lang.reflect.Constructor<?> constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return (T)constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + className, e);
    }
  }
}
