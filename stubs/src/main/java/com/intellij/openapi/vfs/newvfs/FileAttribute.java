// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Keeps the attribute's bytes in the file's user data: there is no persistent storage here.
 */
public class FileAttribute {
  private final String myId;
  private final int myVersion;
  private final boolean myFixedSize;
  private final Key<byte[]> myKey;

  public FileAttribute(@NotNull String id, int version, boolean fixedSize) {
    myId = id;
    myVersion = version;
    myFixedSize = fixedSize;
    myKey = Key.create(id + "." + version);
  }

  @Nullable
  public DataInputStream readAttribute(@NotNull VirtualFile file) {
    byte[] bytes = file.getUserData(myKey);
    return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
  }

  @NotNull
  public DataOutputStream writeAttribute(@NotNull VirtualFile file) {
    return new DataOutputStream(new ByteArrayOutputStream() {
      @Override
      public void close() {
        file.putUserData(myKey, toByteArray());
      }
    });
  }
}
