// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.structureView;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface StructureView extends Disposable {
  FileEditor getFileEditor();

  boolean navigateToSelectedElement(boolean requestFocus);

  JComponent getComponent();

  void centerSelectedRow();

  void restoreState();

  void storeState();

  @NotNull
  StructureViewModel getTreeModel();
}
