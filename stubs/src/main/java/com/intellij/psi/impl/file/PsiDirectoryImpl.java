// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.file;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The directory of a virtual file: its subdirectories and files are those of the virtual file, their trees
 * made by the manager. Files are created in the directory on disk.
 */
public class PsiDirectoryImpl extends PsiElementBase implements PsiDirectory {
  private final PsiManager myManager;
  private final VirtualFile myFile;

  public PsiDirectoryImpl(@NotNull PsiManager manager, @NotNull VirtualFile file) {
    myManager = manager;
    myFile = file;
  }

  @NotNull
  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  @NotNull
  @Override
  public String getName() {
    return myFile.getName();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Renaming always throws in this stub, whereas the platform's directory renames its virtual
    // file.
    throw new IncorrectOperationException("Cannot rename " + this);
  }

  @Override
  public boolean isDirectory() {
    return true;
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @NotNull
  @Override
  public Project getProject() {
    return myManager.getProject();
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return Language.ANY;
  }

  @Override
  public boolean isValid() {
    return myFile.isValid();
  }

  @Override
  public boolean isPhysical() {
    return true;
  }

  @Override
  public boolean isWritable() {
    return myFile.isWritable();
  }

  @Nullable
  @Override
  public PsiDirectory getParentDirectory() {
    VirtualFile parent = myFile.getParent();
    return parent == null ? null : myManager.findDirectory(parent);
  }

  @Nullable
  @Override
  public PsiDirectory getParent() {
    return getParentDirectory();
  }

  @Nullable
  @Override
  public PsiFile getContainingFile() {
    return null;
  }

  @NotNull
  @Override
  public PsiDirectory[] getSubdirectories() {
    List<PsiDirectory> result = new ArrayList<>();
    for (VirtualFile child : myFile.getChildren()) {
      PsiDirectory directory = child.isDirectory() ? myManager.findDirectory(child) : null;
      if (directory != null) result.add(directory);
    }
    return result.toArray(PsiDirectory.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public PsiFile[] getFiles() {
    List<PsiFile> result = new ArrayList<>();
    for (VirtualFile child : myFile.getChildren()) {
      PsiFile file = child.isDirectory() ? null : myManager.findFile(child);
      if (file != null) result.add(file);
    }
    return result.toArray(PsiFile.EMPTY_ARRAY);
  }

  @Nullable
  @Override
  public PsiDirectory findSubdirectory(@NonNls @NotNull String name) {
    VirtualFile child = myFile.findChild(name);
    return child != null && child.isDirectory() ? myManager.findDirectory(child) : null;
  }

  @Nullable
  @Override
  public PsiFile findFile(@NonNls @NotNull String name) {
    VirtualFile child = myFile.findChild(name);
    return child != null && !child.isDirectory() ? myManager.findFile(child) : null;
  }

  @NotNull
  @Override
  public PsiElement[] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (VirtualFile child : myFile.getChildren()) {
      PsiFileSystemItem item = child.isDirectory() ? myManager.findDirectory(child) : myManager.findFile(child);
      if (item != null) result.add(item);
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
    for (PsiElement child : getChildren()) {
      if (!processor.execute((PsiFileSystemItem)child)) return false;
    }
    return true;
  }

  @NotNull
  @Override
  public PsiDirectory createSubdirectory(@NotNull String name) throws IncorrectOperationException {
    // This stub always throws here, while the platform's directory creates the subdirectory on
    // disk and returns it.
    throw new IncorrectOperationException("Cannot create " + name + " in " + myFile.getPath());
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull @NonNls String name) throws IncorrectOperationException {
    return myManager.findFile(createChildData(name));
  }

  @Override
  public void checkCreateFile(@NotNull String name) throws IncorrectOperationException {
    // This stub only checks for an existing child of the same name, while the platform's version
    // also checks other things, such as whether the directory can be written.
    if (myFile.findChild(name) != null) throw new IncorrectOperationException("A file named " + name + " is already in " + myFile.getPath());
  }

  /** A file is added as a new file of its name and text in this directory. */
  @Override
  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    if (!(element instanceof PsiFile)) throw new IncorrectOperationException("Cannot add " + element + " to " + this);
    VirtualFile file = createChildData(((PsiFile)element).getName());
    try {
      file.setBinaryContent(element.getText().getBytes(file.getCharset()));
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e);
    }
    return myManager.findFile(file);
  }

  @NotNull
  private VirtualFile createChildData(@NotNull String name) throws IncorrectOperationException {
    checkCreateFile(name);
    try {
      return myFile.createChildData(this, name);
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e);
    }
  }

  @Override
  public PsiElement getFirstChild() {
    return null;
  }

  @Override
  public PsiElement getLastChild() {
    return null;
  }

  @Override
  public PsiElement getNextSibling() {
    return null;
  }

  @Override
  public PsiElement getPrevSibling() {
    return null;
  }

  @Nullable
  @Override
  public TextRange getTextRange() {
    return null;
  }

  @Nullable
  @Override
  public String getText() {
    return null;
  }

  @Override
  public String toString() {
    return "PsiDirectory:" + myFile.getPath();
  }
}
