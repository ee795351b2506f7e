// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view made here holds the model only: no tree component is built.
 */
public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
  @NotNull
  public abstract StructureViewModel createStructureViewModel(@Nullable Editor editor);

  public boolean isRootNodeShown() {
    return true;
  }

  @NotNull
  @Override
  public StructureView createStructureView(@Nullable FileEditor fileEditor, @NotNull Project project) {
    // The model always gets a null editor here, even when fileEditor is a text editor; the
    // platform passes that text editor's Editor.
    StructureViewModel model = createStructureViewModel(null);
    JComponent component = new JPanel();
    return new StructureView() {
      @Override
      public FileEditor getFileEditor() {
        return fileEditor;
      }

      @Override
      public boolean navigateToSelectedElement(boolean requestFocus) {
        return false;
      }

      @Override
      public JComponent getComponent() {
        return component;
      }

      @Override
      public void centerSelectedRow() {
      }

      @Override
      public void restoreState() {
      }

      @Override
      public void storeState() {
      }

      @NotNull
      @Override
      public StructureViewModel getTreeModel() {
        return model;
      }

      @Override
      public void dispose() {
        model.dispose();
      }
    };
  }
}
