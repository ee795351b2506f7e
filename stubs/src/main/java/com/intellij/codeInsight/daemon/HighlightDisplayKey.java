// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key of an inspection in profiles: its short name and its id (for suppression). Every key made is
 * remembered, so it can be found again by name or id.
 */
public final class HighlightDisplayKey {
  private static final Map<String, HighlightDisplayKey> ourByName = new ConcurrentHashMap<>();
  private static final Map<String, HighlightDisplayKey> ourById = new ConcurrentHashMap<>();

  private final String myName;
  private final String myId;

  public HighlightDisplayKey(@NotNull String name, @NotNull String id) {
    myName = name;
    myId = id;
    ourByName.putIfAbsent(name, this);
    ourById.putIfAbsent(id, this);
  }

  @Nullable
  public static HighlightDisplayKey find(@NotNull String name) {
    return ourByName.get(name);
  }

  @Nullable
  public static HighlightDisplayKey findById(@NotNull String id) {
    HighlightDisplayKey key = ourById.get(id);
    return key != null ? key : ourByName.get(id);
  }

  /**
   * The display name registered for the key; none are registered here.
   */
  @Nullable
  public static String getDisplayNameByKey(@Nullable HighlightDisplayKey key) {
    return null;
  }

  @NotNull
  public String getID() {
    return myId;
  }

  @Override
  public String toString() {
    return myName;
  }
}
