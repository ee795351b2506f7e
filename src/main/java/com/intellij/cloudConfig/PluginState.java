package com.intellij.cloudConfig;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import org.jetbrains.annotations.NotNull;

/**
 * A plugin change that another installation of the account made and this one has not taken yet.
 */
public final class PluginState {
  /**
   * The change to take: what happened to the plugin elsewhere.
   */
  public enum Type {
    Install, Uninstall, Enable, Disable;

    /**
     * The change that undoes this one.
     */
    @NotNull
    public Type opposite() {
      // Each change and its opposite undo each other: Install and Uninstall, Enable and Disable.
      switch (this) {
        case Install:
          return Uninstall;
        case Uninstall:
          return Install;
        case Enable:
          return Disable;
        default:
          // Disable is the only case left.
          return Enable;
      }
    }
  }

  /**
   * What the user decides for a change: take it here (Auto), undo it on every installation (Revert), or leave it
   * alone here only or on every installation.
   */
  public enum Operation {
    Auto, Revert, SkipLocally, SkipEverywhere
  }

  @NotNull public final IdeaPluginDescriptor plugin;
  @NotNull public final Type type;
  /**
   * The change is left alone: on this installation only when {@link #local}, else on every installation.
   */
  public final boolean skip;
  public final boolean local;

  public PluginState(@NotNull IdeaPluginDescriptor plugin, @NotNull Type type, boolean skip, boolean local) {
    this.plugin = plugin;
    this.type = type;
    this.skip = skip;
    // local is only true together with skip. A change that is not skipped is never local, whatever
    // is passed.
    this.local = skip && local;
  }
}
