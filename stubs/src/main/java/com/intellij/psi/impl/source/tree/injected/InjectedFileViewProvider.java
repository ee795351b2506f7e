// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.psi.FileViewProvider;

/**
 * The view provider of an injected file.
 */
public interface InjectedFileViewProvider extends FileViewProvider {
  @Override
  DocumentWindow getDocument();
}
