// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-language extensions registered under one extension point name, each keyed by a language id.
 * A language without its own extension gets its base language's one.
 */
public class LanguageExtension<T> {
  private final ExtensionPointName<Object> myEpName;
  private final T myDefaultImplementation;

  public LanguageExtension(@NonNls @NotNull String epName) {
    this(epName, null);
  }

  public LanguageExtension(@NonNls @NotNull String epName, @Nullable T defaultImplementation) {
    myEpName = ExtensionPointName.create(epName);
    myDefaultImplementation = defaultImplementation;
  }

  @NotNull
  public String getName() {
    return myEpName.getName();
  }

  @Nullable
  public T forLanguage(@NotNull Language l) {
    List<T> all = allForLanguage(l);
    return all.isEmpty() ? myDefaultImplementation : all.get(0);
  }

  /** The extensions for the language itself, then for its base languages, then for any language. */
  @NotNull
  public List<T> allForLanguage(@NotNull Language l) {
    List<T> result = new ArrayList<>();
    for (Language language = l; language != null; language = language.getBaseLanguage()) {
      result.addAll(forKey(language.getID()));
    }
    if (l != Language.ANY) {
      result.addAll(forKey(Language.ANY.getID()));
      result.addAll(forKey("any"));
    }
    return result;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  protected List<T> forKey(@NotNull String languageId) {
    List<Object> registered;
    try {
      registered = myEpName.getExtensionList();
    }
    catch (RuntimeException e) {
      return Collections.emptyList();
    }
    List<T> result = new ArrayList<>();
    for (Object extension : registered) {
      if (extension instanceof LanguageExtensionPoint && languageId.equals(((LanguageExtensionPoint<?>)extension).getKey())) {
        result.add(((LanguageExtensionPoint<T>)extension).getInstance());
      }
    }
    return result;
  }
}
