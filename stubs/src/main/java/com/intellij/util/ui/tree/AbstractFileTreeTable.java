// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui.tree;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModel;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.ui.ColumnInfo;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of files with a value for each; the values are kept in a map by file.
 */
public class AbstractFileTreeTable<T> extends TreeTable {
  private final Project myProject;
  private final Map<VirtualFile, T> myValues = new HashMap<>();
  private VirtualFile mySelectedFile;

  public AbstractFileTreeTable(@NotNull Project project,
                               @NotNull Class<T> valueClass,
                               @NotNull String valueTitle,
                               @NotNull VirtualFileFilter filter,
                               boolean showProjectNode,
                               boolean showContentFilesOnly) {
    // The tree here is an empty root and the value column shows nothing, and valueClass, filter
    // and both flags are ignored; the IDE's table lists the project's files.
    super(new ListTreeTableModel(new DefaultMutableTreeNode(), new ColumnInfo[]{
      new ColumnInfo<Object, String>("File") {
        @Override
        public String valueOf(Object o) {
          return String.valueOf(o);
        }
      },
      new ColumnInfo<Object, String>(valueTitle) {
        @Override
        public String valueOf(Object o) {
          return null;
        }
      }
    }));
    myProject = project;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public Map<VirtualFile, T> getValues() {
    return myValues;
  }

  public void reset(@NotNull Map<VirtualFile, T> mappings) {
    myValues.clear();
    myValues.putAll(mappings);
  }

  public void select(@Nullable VirtualFile toSelect) {
    mySelectedFile = toSelect;
  }
}
