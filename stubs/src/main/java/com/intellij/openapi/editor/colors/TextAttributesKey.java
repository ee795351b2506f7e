// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A named highlighting style. Keys are registered by their external name, so creating a key with a
 * name that is already known gives the same instance.
 */
public final class TextAttributesKey implements Comparable<TextAttributesKey> {
  public static final TextAttributesKey[] EMPTY_ARRAY = new TextAttributesKey[0];

  private static final ConcurrentMap<String, TextAttributesKey> ourRegistry = new ConcurrentHashMap<>();

  private final String myExternalName;
  private final TextAttributes myDefaultAttributes;
  private final TextAttributesKey myFallbackAttributeKey;

  private TextAttributesKey(@NotNull String externalName, @Nullable TextAttributes defaultAttributes,
                            @Nullable TextAttributesKey fallbackAttributeKey) {
    myExternalName = externalName;
    myDefaultAttributes = defaultAttributes;
    myFallbackAttributeKey = fallbackAttributeKey;
  }

  @NotNull
  public static TextAttributesKey find(@NotNull @NonNls String externalName) {
    return ourRegistry.computeIfAbsent(externalName, name -> new TextAttributesKey(name, null, null));
  }

  @NotNull
  public static TextAttributesKey createTextAttributesKey(@NotNull @NonNls String externalName) {
    return find(externalName);
  }

  @NotNull
  public static TextAttributesKey createTextAttributesKey(@NotNull @NonNls String externalName,
                                                          @Nullable TextAttributesKey fallbackAttributeKey) {
    return ourRegistry.computeIfAbsent(externalName, name -> new TextAttributesKey(name, null, fallbackAttributeKey));
  }

  /**
   * The attributes of this key, or of the first key in its fallback chain that has some.
   */
  @NotNull
  public TextAttributes getDefaultAttributes() {
    for (TextAttributesKey key = this; key != null; key = key.myFallbackAttributeKey) {
      if (key.myDefaultAttributes != null) return key.myDefaultAttributes;
    }
    return new TextAttributes();
  }

  @Override
  public int compareTo(@NotNull TextAttributesKey key) {
    return myExternalName.compareTo(key.myExternalName);
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}
