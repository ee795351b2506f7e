// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.local;

import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A file or directory on disk, read as it is now: its children, contents and time stamp come from the
 * file system on each request. Two instances for the same path are equal.
 */
public class CoreLocalVirtualFile extends VirtualFile {
  private final LocalFileSystem myFileSystem;
  private final File myIoFile;

  public CoreLocalVirtualFile(@NotNull LocalFileSystem fileSystem, @NotNull File ioFile) {
    myFileSystem = fileSystem;
    myIoFile = ioFile.getAbsoluteFile();
  }

  @NotNull
  @Override
  public String getName() {
    String name = myIoFile.getName();
    return name.isEmpty() ? getPath() : name;
  }

  @NotNull
  @Override
  public VirtualFileSystem getFileSystem() {
    return myFileSystem;
  }

  @NotNull
  @Override
  public String getPath() {
    return FileUtilRt.toSystemIndependentName(myIoFile.getPath());
  }

  @Override
  public boolean isDirectory() {
    return myIoFile.isDirectory();
  }

  @Override
  public boolean isValid() {
    return myIoFile.exists();
  }

  @Override
  public boolean isWritable() {
    return myIoFile.canWrite();
  }

  @Nullable
  @Override
  public VirtualFile getParent() {
    File parent = myIoFile.getParentFile();
    return parent == null ? null : new CoreLocalVirtualFile(myFileSystem, parent);
  }

  @Override
  public VirtualFile[] getChildren() {
    File[] files = myIoFile.listFiles();
    if (files == null) return EMPTY_ARRAY;
    Arrays.sort(files, Comparator.comparing(File::getName));
    VirtualFile[] children = new VirtualFile[files.length];
    for (int i = 0; i < files.length; i++) {
      children[i] = new CoreLocalVirtualFile(myFileSystem, files[i]);
    }
    return children;
  }

  @Override
  public byte @NotNull [] contentsToByteArray() throws IOException {
    return Files.readAllBytes(myIoFile.toPath());
  }

  @NotNull
  @Override
  public InputStream getInputStream() throws IOException {
    return Files.newInputStream(myIoFile.toPath());
  }

  @Override
  public long getTimeStamp() {
    return myIoFile.lastModified();
  }

  @Override
  public long getLength() {
    return myIoFile.length();
  }

  /** Creates the empty file of the name in this directory on disk. */
  @NotNull
  @Override
  public VirtualFile createChildData(Object requestor, @NotNull String name) throws IOException {
    File child = new File(myIoFile, name);
    if (!child.createNewFile()) throw new IOException("Cannot create " + name + " in " + getPath());
    return new CoreLocalVirtualFile(myFileSystem, child);
  }

  @Override
  public void setBinaryContent(byte @NotNull [] content) throws IOException {
    Files.write(myIoFile.toPath(), content);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CoreLocalVirtualFile && myIoFile.equals(((CoreLocalVirtualFile)o).myIoFile);
  }

  @Override
  public int hashCode() {
    return myIoFile.hashCode();
  }
}
