// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message bundle: {@code <path>.properties} read through {@link ResourceBundle} from the class path
 * (e.g. "messages.JSBundle" reads messages/JSBundle.properties); messages with parameters are formatted
 * with {@link MessageFormat}.
 */
public abstract class AbstractBundle {
  private final String myPathToBundle;
  private ResourceBundle myBundle;

  protected AbstractBundle(@NonNls @NotNull String pathToBundle) {
    myPathToBundle = pathToBundle;
  }

  @NotNull
  public String getMessage(@NotNull String key, Object @NotNull ... params) {
    return message(getResourceBundle(), key, params);
  }

  public boolean containsKey(@NotNull String key) {
    return getResourceBundle().containsKey(key);
  }

  @NotNull
  private ResourceBundle getResourceBundle() {
    ResourceBundle bundle = myBundle;
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(myPathToBundle, java.util.Locale.getDefault(), getClass().getClassLoader());
      myBundle = bundle;
    }
    return bundle;
  }

  /**
   * The message of the key; with parameters, {0}, {1}, ... are replaced by them. A missing key gives the key itself.
   */
  @NotNull
  public static String message(@NotNull ResourceBundle bundle, @NotNull String key, Object @NotNull ... params) {
    String value;
    try {
      value = bundle.getString(key);
    }
    catch (MissingResourceException e) {
      // The plain key comes back; IntelliJ's bundles mark a missing key instead.
      return key;
    }
    return params.length > 0 ? MessageFormat.format(value, params) : value;
  }
}
