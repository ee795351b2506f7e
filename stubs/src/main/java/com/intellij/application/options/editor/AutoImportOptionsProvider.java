// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options.editor;

import com.intellij.openapi.options.UnnamedConfigurable;

public interface AutoImportOptionsProvider extends UnnamedConfigurable {
}
