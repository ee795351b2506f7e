// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.errorTreeView;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.StatusText;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel holding compiler-like messages; the tree is never shown, the messages are kept in the structure.
 */
public class NewErrorTreeViewPanel extends JPanel implements DataProvider, Disposable {
  protected final Project myProject;
  protected final Tree myTree = new Tree();
  private final ErrorViewStructure myErrorViewStructure = new ErrorViewStructure();
  private String myProgressText = "";

  public NewErrorTreeViewPanel(@NotNull Project project, @Nullable String helpId, boolean createExitAction, boolean createToolbar) {
    super(new BorderLayout());
    myProject = project;
  }

  @NotNull
  public static String createExportPrefix(int line) {
    return line < 0 ? "" : "line " + line + ":";
  }

  @NotNull
  public static String createRendererPrefix(int line, int column) {
    if (line < 0) return "";
    if (column < 0) return "(" + line + ")";
    return "(" + line + ", " + column + ")";
  }

  @NotNull
  public ErrorViewStructure getErrorViewStructure() {
    return myErrorViewStructure;
  }

  public void addMessage(int type,
                         String @NotNull [] text,
                         @Nullable VirtualFile file,
                         int line,
                         int column,
                         @Nullable Object data) {
    ErrorTreeElementKind kind = ErrorTreeElementKind.convertMessageFromCompilerErrorType(type);
    if (file == null) {
      myErrorViewStructure.addSimpleMessage(new ErrorTreeElement(kind) {
        @Override
        public String[] getText() {
          return text;
        }
      });
    }
    else {
      String groupName = file.getPresentableUrl();
      GroupingElement group = myErrorViewStructure.getGroupingElement(groupName, data, file);
      myErrorViewStructure.addNavigatableMessage(groupName, new NavigatableMessageElement(
        kind, group, text, new OpenFileDescriptor(myProject, file, line, column),
        createExportPrefix(line + 1), createRendererPrefix(line + 1, column + 1)));
    }
  }

  /**
   * Does nothing here, unlike the host, which refreshes the tree after messages are added.
   */
  public void updateTree() {
  }

  public void close() {
  }

  /**
   * Always null here, unlike the host, which gives the element selected in the tree.
   */
  @Nullable
  public ErrorTreeElement getSelectedErrorTreeElement() {
    return null;
  }

  public void setProgressText(@NotNull String text) {
    myProgressText = text;
  }

  public void clearProgressData() {
    myProgressText = "";
  }

  @NotNull
  public StatusText getEmptyText() {
    return myTree.getEmptyText();
  }

  /**
   * Always null here, unlike the host panel, which answers data requests such as the selected
   * message's navigatable.
   */
  @Nullable
  @Override
  public Object getData(@NotNull @NonNls String dataId) {
    return null;
  }

  @Override
  public void dispose() {
  }
}
