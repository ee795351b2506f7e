// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.plugins;

import com.intellij.util.ui.ColumnInfo;
import org.jetbrains.annotations.Nullable;

/**
 * The name column of a plug-in table.
 */
public class PluginManagerColumnInfo extends ColumnInfo<IdeaPluginDescriptor, String> {
  /**
   * columnIdx and model are ignored and the column is always named Name, unlike the IDE, which
   * picks the column by columnIdx.
   */
  public PluginManagerColumnInfo(int columnIdx, PluginTableModel model) {
    super("Name");
  }

  @Nullable
  @Override
  public String valueOf(IdeaPluginDescriptor base) {
    return base == null ? null : base.getName();
  }
}
