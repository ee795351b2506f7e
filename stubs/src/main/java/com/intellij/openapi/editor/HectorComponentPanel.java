// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.options.UnnamedConfigurable;

public abstract class HectorComponentPanel implements UnnamedConfigurable {
}
