// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A language, known by a unique id. A language may be a dialect of a base language.
 */
public abstract class Language extends UserDataHolderBase {
  private static final Map<Class<? extends Language>, Language> ourRegisteredLanguages = new LinkedHashMap<>();
  private static final Map<String, Language> ourRegisteredIDs = new LinkedHashMap<>();

  /** The language of things that have no particular language. */
  public static final Language ANY = new Language("") {
    @Override
    public String toString() {
      return "Language: ANY";
    }
  };

  private final Language myBaseLanguage;
  private final String myID;
  private final String[] myMimeTypes;
  private final List<Language> myDialects = new CopyOnWriteArrayList<>();

  protected Language(@NonNls @NotNull String id) {
    this(id, new String[0]);
  }

  protected Language(@NonNls @NotNull String id, @NonNls @NotNull String... mimeTypes) {
    this(null, id, mimeTypes);
  }

  protected Language(@Nullable Language baseLanguage, @NonNls @NotNull String id, @NonNls @NotNull String... mimeTypes) {
    myBaseLanguage = baseLanguage;
    myID = id;
    myMimeTypes = mimeTypes;
    synchronized (ourRegisteredLanguages) {
      Class<? extends Language> langClass = getClass();
      if (ourRegisteredLanguages.containsKey(langClass) && !isAnonymous(langClass)) {
        throw new IllegalStateException("Language of '" + langClass + "' is already registered: " + ourRegisteredLanguages.get(langClass));
      }
      ourRegisteredLanguages.put(langClass, this);
      if (ourRegisteredIDs.containsKey(id)) {
        throw new IllegalStateException("Language with ID '" + id + "' is already registered: " + ourRegisteredIDs.get(id).getClass());
      }
      ourRegisteredIDs.put(id, this);
    }
    if (baseLanguage != null) {
      baseLanguage.myDialects.add(this);
    }
  }

  private static boolean isAnonymous(Class<?> aClass) {
    return aClass.isAnonymousClass();
  }

  @NotNull
  public static Collection<Language> getRegisteredLanguages() {
    synchronized (ourRegisteredLanguages) {
      return Collections.unmodifiableCollection(new ArrayList<>(ourRegisteredIDs.values()));
    }
  }

  @Nullable
  public static <T extends Language> T findInstance(@NotNull Class<T> klass) {
    synchronized (ourRegisteredLanguages) {
      return klass.cast(ourRegisteredLanguages.get(klass));
    }
  }

  @Nullable
  public static Language findLanguageByID(@Nullable String id) {
    if (id == null) return null;
    synchronized (ourRegisteredLanguages) {
      return ourRegisteredIDs.get(id);
    }
  }

  @NotNull
  public String getID() {
    return myID;
  }

  @NotNull
  public String getDisplayName() {
    return getID();
  }

  @Nullable
  public Language getBaseLanguage() {
    return myBaseLanguage;
  }

  @NotNull
  public String[] getMimeTypes() {
    return myMimeTypes;
  }

  /** The dialects built on this language; a dialect may add itself to another language's list. */
  @NotNull
  public List<Language> getDialects() {
    return myDialects;
  }

  public boolean isCaseSensitive() {
    return false;
  }

  /** Whether this is the other language itself. */
  public boolean is(@Nullable Language another) {
    return this == another;
  }

  public final boolean isKindOf(Language another) {
    Language l = this;
    while (l != null) {
      if (l.equals(another)) return true;
      l = l.getBaseLanguage();
    }
    return false;
  }

  public final boolean isKindOf(@NotNull String anotherLanguageId) {
    Language l = this;
    while (l != null) {
      if (l.getID().equals(anotherLanguageId)) return true;
      l = l.getBaseLanguage();
    }
    return false;
  }

  /** The file type registered for this language, if any. */
  @Nullable
  public LanguageFileType getAssociatedFileType() {
    for (FileType fileType : FileTypeRegistry.getInstance().getRegisteredFileTypes()) {
      if (fileType instanceof LanguageFileType && ((LanguageFileType)fileType).getLanguage() == this) {
        return (LanguageFileType)fileType;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }
}
