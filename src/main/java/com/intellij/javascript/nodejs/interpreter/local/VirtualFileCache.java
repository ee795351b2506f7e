/*
 * Caches a value computed from a virtual file's text on the file itself, under a key owned by this
 * cache instance. getValue reads the text from the file's loaded document if there is one, and
 * from disk otherwise. It recomputes the value through the subclass's produceValue whenever the
 * file stamp, the document stamp or the cache-wide counter differs from the stored entry.
 * cleanCache makes every stored entry stale at once by bumping that counter.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFileCache<T> {

  /**
   * Holds the stamps that were current when myValue was computed. A null value is stored like any
   * other, so it is not recomputed until one of the stamps changes.
   */
  private static class CachedValue<T> {
    private final T myValue;
    private final long myFileModificationStamp;
    private final long myDocumentModificationStamp;
    private final int myGlobalModCount;

    private CachedValue(@Nullable T value, long fileModificationStamp, long documentModificationStamp, int globalModCount) {
      myValue = value;
      myFileModificationStamp = fileModificationStamp;
      myDocumentModificationStamp = documentModificationStamp;
      myGlobalModCount = globalModCount;
    }
  }

  private final Key<CachedValue<T>> myKey;
  /**
   * Shared by all files of this cache: an entry stored with an older count is treated as stale.
   */
  private final AtomicInteger myGlobalModCount = new AtomicInteger(0);

  public VirtualFileCache(@NotNull String keyName) {
    myKey = Key.create(keyName);
  }

  @Nullable
  public T getValue(@NotNull VirtualFile file) {
    Document fileDocument = FileDocumentManager.getInstance().getCachedDocument(file);
    CachedValue<T> cachedValue = myKey.get(file);
    long fileModificationStamp = file.getModificationStamp();
    // -1 stands for "no document loaded", so an entry built from disk is compared against -1 when
    // a document appears.
    long documentModificationStamp = fileDocument != null ? fileDocument.getModificationStamp() : -1;
    int globalModCount = myGlobalModCount.get();

    // Example: the stored file stamp is 4 and the file now reports 5, or cleanCache has moved the
    // counter from 0 to 1. Either recomputes the value; otherwise the stored value, even null, is
    // returned.
    if (cachedValue == null || cachedValue.myFileModificationStamp != fileModificationStamp ||
        cachedValue.myDocumentModificationStamp != documentModificationStamp ||
        cachedValue.myGlobalModCount != globalModCount) {
      CharSequence text = loadText(file, fileDocument);
      // Unreadable text skips produceValue and caches null under the current stamps.
      T value = text != null ? produceValue(file, text.toString()) : null;
      cachedValue = new CachedValue<>(value, fileModificationStamp, documentModificationStamp, globalModCount);
      myKey.set(file, cachedValue);
    }
    return cachedValue.myValue;
  }

  @Nullable
  protected abstract T produceValue(@NotNull VirtualFile file, @NotNull String text);

  public void cleanCache() {
    // Stored entries are left in place and recomputed lazily on their next getValue.
    myGlobalModCount.incrementAndGet();
  }

  @Nullable
  private static CharSequence loadText(@NotNull VirtualFile file, @Nullable Document fileDocument) {
    // The document text is preferred so that unsaved edits are seen.
    if (fileDocument != null) {
      return fileDocument.getCharsSequence();
    }
    try {
      return VfsUtilCore.loadText(file);
    }
    catch (IOException e) {
      return null;
    }
  }
}
