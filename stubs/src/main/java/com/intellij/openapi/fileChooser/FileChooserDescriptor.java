// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps only the title, description, hidden-files and tree-root flags, file filter and roots that
 * callers set; no file chooser ever reads them.
 */
public class FileChooserDescriptor {
  private String myTitle;
  private String myDescription;
  private boolean myShowHiddenFiles;
  private boolean myTreeRootVisible;
  private boolean myForcedToUseIdeaFileChooser;
  private Condition<? super VirtualFile> myFileFilter;
  private final List<VirtualFile> myRoots = new ArrayList<>();

  /**
   * All six choice flags are ignored here, unlike the platform descriptor, which stores them and
   * reports them through getters.
   */
  public FileChooserDescriptor(boolean chooseFiles,
                               boolean chooseFolders,
                               boolean chooseJars,
                               boolean chooseJarsAsFiles,
                               boolean chooseJarContents,
                               boolean chooseMultiple) {
  }

  public String getTitle() {
    return myTitle;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  @NotNull
  public FileChooserDescriptor withTitle(String title) {
    setTitle(title);
    return this;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  @NotNull
  public FileChooserDescriptor withShowHiddenFiles(boolean showHidden) {
    myShowHiddenFiles = showHidden;
    return this;
  }

  @NotNull
  public FileChooserDescriptor withTreeRootVisible(boolean isTreeRootVisible) {
    myTreeRootVisible = isTreeRootVisible;
    return this;
  }

  @NotNull
  public FileChooserDescriptor withFileFilter(@Nullable Condition<? super VirtualFile> filter) {
    myFileFilter = filter;
    return this;
  }

  @NotNull
  public FileChooserDescriptor withRoots(VirtualFile @NotNull ... roots) {
    myRoots.clear();
    myRoots.addAll(Arrays.asList(roots));
    return this;
  }

  public void setForcedToUseIdeaFileChooser(boolean forced) {
    myForcedToUseIdeaFileChooser = forced;
  }
}
