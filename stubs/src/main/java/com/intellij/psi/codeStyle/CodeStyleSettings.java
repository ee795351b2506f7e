// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of code style options: the common ones of each language and the custom ones of each settings class.
 * Each part is made on first request, with its defaults (and with the defaults that the language's settings provider sets).
 */
public class CodeStyleSettings implements Cloneable {
  private Map<Class<?>, CustomCodeStyleSettings> myCustomSettings = new ConcurrentHashMap<>();
  private Map<Language, CommonCodeStyleSettings> myCommonSettings = new ConcurrentHashMap<>();
  private final CommonCodeStyleSettings.IndentOptions myOtherIndentOptions = new CommonCodeStyleSettings.IndentOptions();

  public enum QuoteStyle {
    Single('\''), Double('"'), None((char)0);

    public final char quote;

    QuoteStyle(char quote) {
      this.quote = quote;
    }
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <T extends CustomCodeStyleSettings> T getCustomSettings(@NotNull Class<T> aClass) {
    return (T)myCustomSettings.computeIfAbsent(aClass, c -> createCustomSettings(aClass));
  }

  @NotNull
  private <T extends CustomCodeStyleSettings> T createCustomSettings(@NotNull Class<T> aClass) {
    try {
      Constructor<T> constructor = aClass.getDeclaredConstructor(CodeStyleSettings.class);
      constructor.setAccessible(true);
      return constructor.newInstance(this);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create the settings " + aClass.getName(), e);
    }
  }

  @NotNull
  public CommonCodeStyleSettings getCommonSettings(@Nullable Language language) {
    Language lang = language == null ? Language.ANY : language;
    // a language without a settings provider of its own (a dialect) shares its base language's settings
    if (lang.getBaseLanguage() != null &&
        LanguageCodeStyleSettingsProvider.EP_NAME.getExtensionList().stream().noneMatch(provider -> provider.getLanguage().equals(lang))) {
      return getCommonSettings(lang.getBaseLanguage());
    }
    return myCommonSettings.computeIfAbsent(lang, LanguageCodeStyleSettingsProvider::createDefaultCommonSettings);
  }

  @NotNull
  public CommonCodeStyleSettings.IndentOptions getIndentOptions(@Nullable FileType fileType) {
    if (fileType instanceof com.intellij.openapi.fileTypes.LanguageFileType) {
      CommonCodeStyleSettings.IndentOptions options =
        getCommonSettings(((com.intellij.openapi.fileTypes.LanguageFileType)fileType).getLanguage()).getIndentOptions();
      if (options != null) return options;
    }
    return myOtherIndentOptions;
  }

  @Override
  public CodeStyleSettings clone() {
    try {
      CodeStyleSettings clone = (CodeStyleSettings)super.clone();
      // The clone starts with no custom or common settings, so values set on the original are not
      // carried over; the real clone copies them.
      clone.myCustomSettings = new ConcurrentHashMap<>();
      clone.myCommonSettings = new ConcurrentHashMap<>();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
