// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user pick where a library applies: the whole project, or the modules around a file.
 */
public class ModuleScopeSelectionView {
  private final Project myProject;
  private final VirtualFile myRequestor;
  private final boolean myAssociateWithProjectByDefault;
  /**
   * Left empty in this stub, with showHeader ignored; the host's view shows the scope choices.
   */
  private final JPanel myPanel = new JPanel();

  public ModuleScopeSelectionView(@NotNull Project project,
                                  @Nullable VirtualFile requestor,
                                  boolean associateWithProjectByDefault,
                                  boolean showHeader) {
    myProject = project;
    myRequestor = requestor;
    myAssociateWithProjectByDefault = associateWithProjectByDefault;
  }

  @NotNull
  public JComponent getComponent() {
    return myPanel;
  }

  /**
   * Whether nothing needs choosing, because the library goes to the whole project.
   */
  public boolean isAssociateWithProjectView() {
    return myAssociateWithProjectByDefault && myRequestor == null;
  }

  /**
   * The chosen folders; a null element stands for the whole project.
   */
  @NotNull
  public List<VirtualFile> getLibraryScope() {
    List<VirtualFile> result = new ArrayList<>();
    result.add(myAssociateWithProjectByDefault || myRequestor == null ? null : myRequestor.getParent());
    return result;
  }
}
