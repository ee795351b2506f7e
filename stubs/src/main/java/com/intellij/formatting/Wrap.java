// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import org.jetbrains.annotations.NotNull;

/**
 * Where a line may be broken before a block.
 */
public abstract class Wrap {
  @NotNull
  public abstract WrapType getType();

  @NotNull
  public static Wrap createWrap(@NotNull WrapType type, boolean wrapFirstElement) {
    return new Wrap() {
      @NotNull
      @Override
      public WrapType getType() {
        return type;
      }

      @Override
      public String toString() {
        return type + (wrapFirstElement ? " (first element too)" : "");
      }
    };
  }

  /**
   * A wrap for the value of a wrapping option of the code style settings.
   */
  @NotNull
  public static Wrap createWrap(int wrap, boolean wrapFirstElement) {
    WrapType type;
    if (wrap == CommonCodeStyleSettings.WRAP_ALWAYS) {
      type = WrapType.ALWAYS;
    }
    else if ((wrap & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) {
      type = WrapType.CHOP_DOWN_IF_LONG;
    }
    else if (wrap == CommonCodeStyleSettings.WRAP_AS_NEEDED) {
      type = WrapType.NORMAL;
    }
    else {
      type = WrapType.NONE;
    }
    return createWrap(type, wrapFirstElement);
  }
}
