// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.CopyProvider;
import com.intellij.ide.TreeExpander;

public class PlatformDataKeys extends CommonDataKeys {
  public static final DataKey<TreeExpander> TREE_EXPANDER = DataKey.create("treeExpander");
  public static final DataKey<String> HELP_ID = DataKey.create("helpId");
  public static final DataKey<CopyProvider> COPY_PROVIDER = DataKey.create("copyProvider");
}
