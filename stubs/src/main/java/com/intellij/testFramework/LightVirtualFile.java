// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file that lives only in memory, with the given name and text.
 */
public class LightVirtualFile extends VirtualFile {
  private static final VirtualFileSystem ourFileSystem = new VirtualFileSystem() {
    @NotNull
    @Override
    public String getProtocol() {
      return "mock";
    }
  };

  private final String myName;
  private CharSequence myContent;
  private long myModificationStamp = System.currentTimeMillis();
  private VirtualFile myOriginalFile;
  private final FileType myFileType;

  public LightVirtualFile() {
    this("");
  }

  public LightVirtualFile(@NotNull String name) {
    this(name, "");
  }

  public LightVirtualFile(@NotNull String name, @NotNull CharSequence content) {
    this(name, null, content);
  }

  public LightVirtualFile(@NotNull String name, @Nullable FileType fileType, @NotNull CharSequence text) {
    myName = name;
    myFileType = fileType;
    myContent = text;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  @Override
  public VirtualFileSystem getFileSystem() {
    return ourFileSystem;
  }

  @NotNull
  @Override
  public String getPath() {
    return "/" + myName;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    // Always true here, while a host file can be marked invalid, after which this returns false.
    return true;
  }

  @Nullable
  @Override
  public VirtualFile getParent() {
    return null;
  }

  @Override
  public VirtualFile[] getChildren() {
    return VirtualFile.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  public FileType getFileType() {
    return myFileType != null ? myFileType : super.getFileType();
  }

  @NotNull
  public CharSequence getContent() {
    return myContent;
  }

  public void setContent(@NotNull CharSequence content) {
    myContent = content;
    myModificationStamp = System.currentTimeMillis();
  }

  @Override
  public byte @NotNull [] contentsToByteArray() {
    // The bytes are always UTF-8 here, while the host encodes with the file's charset.
    return myContent.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public InputStream getInputStream() {
    return new ByteArrayInputStream(contentsToByteArray());
  }

  @Override
  public long getTimeStamp() {
    return myModificationStamp;
  }

  @Override
  public long getLength() {
    return contentsToByteArray().length;
  }

  /**
   * The real file this in-memory copy was made from, if any.
   */
  @Nullable
  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public void setOriginalFile(@Nullable VirtualFile originalFile) {
    myOriginalFile = originalFile;
  }

  @Override
  public String toString() {
    return "LightVirtualFile: " + getPath();
  }
}
