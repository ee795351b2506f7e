// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];
  public static final String PROP_NAME = "name";

  private Charset myCharset;

  @NotNull
  public abstract String getName();

  @NotNull
  public String getPresentableName() {
    return getName();
  }

  @NotNull
  public CharSequence getNameSequence() {
    return getName();
  }

  @NotNull
  public abstract VirtualFileSystem getFileSystem();

  @NotNull
  public abstract String getPath();

  @NotNull
  public String getUrl() {
    return VirtualFileManager.constructUrl(getFileSystem().getProtocol(), getPath());
  }

  @NotNull
  public String getPresentableUrl() {
    return getPath();
  }

  @Nullable
  public String getExtension() {
    String name = getName();
    int index = name.lastIndexOf('.');
    return index < 0 ? null : name.substring(index + 1);
  }

  @NotNull
  public String getNameWithoutExtension() {
    String name = getName();
    int index = name.lastIndexOf('.');
    return index < 0 ? name : name.substring(0, index);
  }

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public boolean isWritable() {
    return true;
  }

  public boolean isInLocalFileSystem() {
    return getFileSystem() instanceof LocalFileSystem;
  }

  public boolean is(@NotNull VFileProperty property) {
    return false;
  }

  public boolean exists() {
    return isValid();
  }

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  @Nullable
  public VirtualFile findChild(@NotNull String name) {
    VirtualFile[] children = getChildren();
    if (children == null) return null;
    for (VirtualFile child : children) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  @Nullable
  public VirtualFile findFileByRelativePath(@NotNull String relPath) {
    VirtualFile file = this;
    for (String part : relPath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      file = part.equals("..") ? file.getParent() : file.findChild(part);
      if (file == null) return null;
    }
    return file;
  }

  @Nullable
  public String getCanonicalPath() {
    return getPath();
  }

  @Nullable
  public VirtualFile getCanonicalFile() {
    return this;
  }

  @NotNull
  public FileType getFileType() {
    return FileTypeRegistry.getInstance().getFileTypeByFileName(getName());
  }

  @NotNull
  public Charset getCharset() {
    // Without a set charset, this stub falls back to a fixed UTF-8, whereas the IDE uses the
    // encoding configured for the file or project.
    return myCharset != null ? myCharset : StandardCharsets.UTF_8;
  }

  public void setCharset(Charset charset) {
    myCharset = charset;
  }

  public abstract byte @NotNull [] contentsToByteArray() throws IOException;

  @NotNull
  public abstract InputStream getInputStream() throws IOException;

  public abstract long getTimeStamp();

  public abstract long getLength();

  public byte @Nullable [] getBOM() {
    return null;
  }

  public long getModificationStamp() {
    // This stub reuses the disk time stamp; in the IDE, the modification stamp is a separate
    // counter that also changes on in-memory edits.
    return getTimeStamp();
  }

  public long getModificationCount() {
    return getModificationStamp();
  }

  public void refresh(boolean asynchronous, boolean recursive) {
    refresh(asynchronous, recursive, null);
  }

  public void refresh(boolean asynchronous, boolean recursive, @Nullable Runnable postRunnable) {
    // This stub reloads nothing from disk, ignores both flags and runs postRunnable at once on the
    // calling thread, unlike the IDE.
    if (postRunnable != null) postRunnable.run();
  }

  @NotNull
  public VirtualFile createChildData(Object requestor, @NotNull String name) throws IOException {
    // In this stub, creating, writing and deleting fail with an IOException unless a subclass
    // overrides them; in the IDE, these calls are passed to the file system.
    throw new IOException("Cannot create " + name + " in " + getPath());
  }

  public void setBinaryContent(byte @NotNull [] content) throws IOException {
    throw new IOException("Cannot write " + getPath());
  }

  public void delete(Object requestor) throws IOException {
    throw new IOException("Cannot delete " + getPath());
  }

  @Override
  public String toString() {
    return "VirtualFile: " + getPresentableUrl();
  }
}
