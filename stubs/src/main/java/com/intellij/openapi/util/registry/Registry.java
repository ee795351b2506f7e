// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named settings of the host. Their defaults come from {@code misc/registry.properties} on the class path;
 * a system property of the same name overrides it.
 */
public final class Registry {
  private static final Properties ourDefaults = loadDefaults();
  private static final Map<String, RegistryValue> ourValues = new ConcurrentHashMap<>();

  private Registry() {
  }

  @NotNull
  public static RegistryValue get(@NonNls @NotNull String key) {
    return ourValues.computeIfAbsent(key, k -> new RegistryValue(k, System.getProperty(k, ourDefaults.getProperty(k))));
  }

  public static boolean is(@NonNls @NotNull String key) {
    return get(key).asBoolean();
  }

  public static boolean is(@NonNls @NotNull String key, boolean defaultValue) {
    RegistryValue value = get(key);
    return value.isSet() ? value.asBoolean() : defaultValue;
  }

  public static int intValue(@NonNls @NotNull String key) {
    return get(key).asInteger();
  }

  public static int intValue(@NonNls @NotNull String key, int defaultValue) {
    RegistryValue value = get(key);
    return value.isSet() ? value.asInteger() : defaultValue;
  }

  @NotNull
  public static String stringValue(@NonNls @NotNull String key) {
    return get(key).asString();
  }

  @NotNull
  private static Properties loadDefaults() {
    Properties properties = new Properties();
    try (InputStream stream = Registry.class.getClassLoader().getResourceAsStream("misc/registry.properties")) {
      if (stream != null) properties.load(stream);
    }
    catch (IOException ignored) {
    }
    return properties;
  }
}
