// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class LocalFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "file";
  public static final String PROTOCOL_PREFIX = PROTOCOL + "://";

  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  @NotNull
  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  @NotNull
  @Override
  public String getProtocol() {
    return PROTOCOL;
  }

  /**
   * The file or directory at the path on the disk, read as it is on each call; null when there is none.
   */
  @Nullable
  @Override
  public VirtualFile findFileByPath(@NotNull String path) {
    File file = new File(path);
    return file.exists() ? new IoFile(file.getAbsoluteFile()) : null;
  }

  @Nullable
  public VirtualFile findFileByIoFile(@NotNull File file) {
    return findFileByPath(file.getPath());
  }

  @Nullable
  public VirtualFile findFileByPathIfCached(@NotNull String path) {
    return findFileByPath(path);
  }

  @Nullable
  public VirtualFile refreshAndFindFileByIoFile(@NotNull File file) {
    return findFileByIoFile(file);
  }

  public void refreshFiles(@NotNull Iterable<? extends VirtualFile> files) {
  }

  public void refreshFiles(@NotNull Iterable<? extends VirtualFile> files, boolean async, boolean recursive, @Nullable Runnable onFinish) {
    if (onFinish != null) onFinish.run();
  }

  private static final class IoFile extends VirtualFile {
    private final File myFile;

    private IoFile(@NotNull File file) {
      myFile = file;
    }

    @NotNull
    @Override
    public String getName() {
      return myFile.getName();
    }

    @NotNull
    @Override
    public VirtualFileSystem getFileSystem() {
      return INSTANCE;
    }

    @NotNull
    @Override
    public String getPath() {
      return myFile.getPath().replace(File.separatorChar, '/');
    }

    @Override
    public boolean isDirectory() {
      return myFile.isDirectory();
    }

    @Override
    public boolean isValid() {
      return myFile.exists();
    }

    @Override
    public VirtualFile getParent() {
      File parent = myFile.getParentFile();
      return parent != null ? new IoFile(parent) : null;
    }

    @Override
    public VirtualFile[] getChildren() {
      File[] files = myFile.listFiles();
      if (files == null) return EMPTY_ARRAY;
      VirtualFile[] children = new VirtualFile[files.length];
      for (int i = 0; i < files.length; i++) {
        children[i] = new IoFile(files[i]);
      }
      return children;
    }

    @Override
    public byte @NotNull [] contentsToByteArray() throws IOException {
      return Files.readAllBytes(myFile.toPath());
    }

    @NotNull
    @Override
    public InputStream getInputStream() throws IOException {
      return new ByteArrayInputStream(contentsToByteArray());
    }

    @Override
    public long getTimeStamp() {
      return myFile.lastModified();
    }

    @Override
    public long getLength() {
      return myFile.length();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof IoFile && myFile.equals(((IoFile)o).myFile);
    }

    @Override
    public int hashCode() {
      return myFile.hashCode();
    }
  }
}
