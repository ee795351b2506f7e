// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementSettings;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes and reads arrangement settings; settings equal to the defaults are not written.
 */
public class DefaultArrangementSettingsSerializer implements ArrangementSettingsSerializer {
  @NotNull private final Mixin myMixin;
  @NotNull private final StdArrangementSettings myDefaultSettings;

  public DefaultArrangementSettingsSerializer(@NotNull Mixin mixin, @NotNull StdArrangementSettings defaultSettings) {
    myMixin = mixin;
    myDefaultSettings = defaultSettings;
  }

  /**
   * Ignores the element, unlike IntelliJ, which reads the stored rules.
   */
  @Nullable
  @Override
  public ArrangementSettings deserialize(@NotNull Element element) {
    return myDefaultSettings;
  }

  @Override
  public void serialize(@NotNull ArrangementSettings settings, @NotNull Element element) {
  }

  public interface Mixin {
    @Nullable
    ArrangementSettingsToken deserializeToken(@NotNull String id);
  }
}
