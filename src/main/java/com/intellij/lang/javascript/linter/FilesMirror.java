/*
 * Provides a file on disk whose bytes match what the editor currently holds for a VirtualFile, so
 * code that reads from disk sees unsaved edits. getOrCreate returns the real file when the
 * document has no unsaved changes and the file exists on disk. Otherwise it gets a per-thread
 * mirror path through a ThreadLocalFile stored as user data on the VirtualFile. It then writes the
 * document text, or the supplied content, to that path, restoring the original line separators,
 * charset and BOM. The two ThreadLocalFile subclasses decide where the mirror lives, and a mirror
 * is reused by its thread until it is no longer a regular file.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.Convertor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class keeps the content of the document associated with the given file and mirror of it
 *
 */
public class FilesMirror {
  private static final Logger LOG = Logger.getInstance(FilesMirror.class);
  /**
   * Key.create makes a new key object, so each FilesMirror instance attaches its own
   * ThreadLocalFile to a VirtualFile and mirrors of different instances never share a path.
   */
  private final Key<ThreadLocalFile> myKey;
  private final String myTempDirName;

  public FilesMirror(@NotNull String name, @NotNull String tempDirName) {
    myTempDirName = tempDirName;
    myKey = Key.create(name);
  }

  /**
   * The mirror keeps the source's exact name, such as app.js, inside a new subdirectory whose name
   * starts with the source's name without extension.
   */
  @Nullable
  public File getOrCreateExactlyNamed(@NotNull Project project,
                                      @NotNull VirtualFile virtualFile,
                                      @Nullable String content) {
    return getOrCreate(project, virtualFile, content, sourceFile -> new ThreadLocalCertainFileInTmpDir(
      sourceFile.getName(),
      sourceFile.getNameWithoutExtension(),
      myTempDirName)); //NON-NLS
  }

  /**
   * The mirror gets a generated name that starts with the source's base name and ends with the
   * source's extension, inside the shared temp subdirectory.
   */
  @Nullable
  public File getOrCreateFileWithActualContent(@NotNull Project project,
                                               @NotNull VirtualFile virtualFile,
                                               @Nullable String content) {
    return getOrCreate(project, virtualFile, content, sourceFile -> new ThreadLocalTempFilePath(sourceFile, myTempDirName)); //NON-NLS
  }

  /**
   * The content argument is used only when a mirror is written; an unmodified file that exists on
   * disk is returned as-is and content is ignored. Null is returned when no mirror path can be
   * made, when no document is cached, or when writing fails.
   */
  @Nullable
  private File getOrCreate(@NotNull Project project,
                           @NotNull VirtualFile virtualFile,
                           @Nullable String content,
                           @NotNull Convertor<VirtualFile, ThreadLocalFile> convertor) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    // With no unsaved changes, the disk file already holds the text, so no copy is needed.
    if (!fileDocumentManager.isFileModified(virtualFile)) {
      File file = VfsUtilCore.virtualToIoFile(virtualFile);
      if (file.isFile()) {
        return file;
      }
    }

    File file = getMirrorFile(virtualFile, convertor);
    if (file == null) {
      return null;
    }
    try {
      // The mirror is rewritten on every call, so it reflects the latest edits.
      return copyUnsavedFileText(project, virtualFile, content, file);
    }
    catch (IOException e) {
      LOG.warn("Can not write to " + file.getAbsolutePath(), e); //NON-NLS
    }
    return null;
  }

  /**
   * Returns null without writing anything when the file has no cached document, even if content
   * was supplied.
   */
  @Nullable
  private static File copyUnsavedFileText(@NotNull Project project,
                                          VirtualFile virtualFile,
                                          @Nullable String content,
                                          File file) throws IOException {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    Document document = fileDocumentManager.getCachedDocument(virtualFile);
    if (document == null) {
      return null;
    }
    if (content == null) {
      content = document.getText();
    }
    // Document text uses the document's own separators; converting back gives the mirror the same
    // line endings as the saved file.
    content = JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(project, content, virtualFile).toString();

    byte[] bom = virtualFile.getBOM();
    Charset charset = virtualFile.getCharset();
    if (bom != null) {
      byte[] contentBytes = getBytesWithBom(content, bom, charset);
      FileUtil.writeToFile(file, contentBytes);
    }
    else {
      FileUtil.writeToFile(file, content.getBytes(charset));
    }
    return file;
  }

  /**
   * Writes the BOM followed by the encoded text; for example, a 3-byte BOM and 10 content bytes
   * give a 13-byte array with the text starting at index 3.
   */
  private static byte[] getBytesWithBom(@NotNull String content, byte[] bom, Charset charset) {
    byte[] contentBytes = content.getBytes(charset);
    byte[] allBytes = new byte[contentBytes.length + bom.length];
    System.arraycopy(bom, 0, allBytes, 0, bom.length);
    System.arraycopy(contentBytes, 0, allBytes, bom.length, contentBytes.length);
    return allBytes;
  }

  @Nullable
  private File getMirrorFile(@NotNull VirtualFile virtualFile, @NotNull Convertor<VirtualFile, ThreadLocalFile> convertor) {
    ThreadLocalFile threadLocal = myKey.get(virtualFile);
    if (threadLocal == null) {
      // putUserDataIfAbsent keeps whichever value was stored first, so all threads share one
      // ThreadLocalFile per file and key while each thread holds its own path in it.
      threadLocal = virtualFile.putUserDataIfAbsent(myKey, convertor.convert(virtualFile));
    }
    return threadLocal.getFile();
  }

  /**
   * Mirror that keeps the source file's exact name, which requires a separate directory for each
   * mirror.
   */
  public static class ThreadLocalCertainFileInTmpDir extends ThreadLocalFile {

    private final String myExactFileName;
    @NotNull private final String myPrefix;
    @NotNull private final String myTempDirName;

    public ThreadLocalCertainFileInTmpDir(@NotNull String name, @NotNull String prefix, @NotNull String tempDirName) {
      myTempDirName = tempDirName;
      assert !StringUtil.isEmptyOrSpaces(name);
      assert !StringUtil.isEmptyOrSpaces(prefix);
      myExactFileName = name;
      myPrefix = prefix;
    }

    @Nullable
    private File getDir() {
      File tmpDir = new File(FileUtil.getTempDirectory());
      File dir = new File(tmpDir, myTempDirName);
      try {
        if (!dir.isDirectory()) {
          // If the shared directory cannot be made, a uniquely named directory in the temp root is
          // used instead.
          if (!dir.mkdirs()) {
            dir = FileUtil.createTempDirectory(tmpDir, myTempDirName, null);
          }
        }
        // Each call creates a new uniquely named subdirectory, so mirrors with the same exact name
        // never overwrite each other.
        dir = FileUtil.createTempDirectory(dir, myPrefix, null);
        return dir;
      }
      catch (IOException ignored) {
        LOG.warn("Can't create '" + myTempDirName + "' temporary directory.");
      }
      return null;
    }


    @Override
    protected @Nullable File createFile() {
      File dir = getDir();
      if (dir == null) {
        return null;
      }
      File file = new File(dir, myExactFileName);
      if (!file.exists()) {
        try {
          if (!file.createNewFile()) {
            LOG.warn("Can not create " + file.getAbsolutePath());
          }
        }
        catch (IOException ignored) {
          LOG.warn("Can not create " + file.getAbsolutePath());
        }
      }
      // A failed creation is only logged; the File is still returned and later written by
      // copyUnsavedFileText.
      file.deleteOnExit();
      return file;
    }
  }

  public static class ThreadLocalTempFilePath extends ThreadLocalFile {
    private final String myBaseNameWithoutExtension;
    private final String myTempDirName;
    private final String myDotExtension;

    private ThreadLocalTempFilePath(@NotNull VirtualFile file, @NotNull String tempDirName) {
      myTempDirName = tempDirName;
      myBaseNameWithoutExtension = file.getNameWithoutExtension();
      String ext = file.getExtension();
      // Stays null for names without an extension.
      myDotExtension = ext != null ? "." + ext : null;
    }

    @Nullable
    private File getDir() {
      File tmpDir = new File(FileUtil.getTempDirectory());
      File dir = new File(tmpDir, myTempDirName);
      // Unlike the exact-name variant, the shared directory itself is reused and only the file
      // name is made unique.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        try {
          return FileUtil.createTempDirectory(tmpDir, myTempDirName, null, true);
        }
        catch (IOException e) {
          LOG.warn("Can't create '" + myTempDirName + "' temporary directory.", e);
        }
        return null;
      }
      return dir;
    }

    @Override
    protected @Nullable File createFile() {
      File dir = getDir();
      if (dir == null) {
        return null;
      }
      try {
        return FileUtil.createTempFile(dir, myBaseNameWithoutExtension, myDotExtension, true, true);
      }
      catch (IOException e) {
        LOG.warn("Can not create temp file", e); //NON-NLS
      }
      return null;
    }
  }

  /**
   * Holds the mirror's absolute path separately for each thread.
   */
  public static abstract class ThreadLocalFile extends ThreadLocal<String> {

    @Nullable
    public File getFile() {
      String path = super.get();
      if (path != null) {
        File file = new File(path);
        // A path whose file was removed is dropped, and a new file is created and remembered for
        // this thread.
        if (file.isFile()) {
          return file;
        }
      }
      File file = createFile();
      if (file != null) {
        set(file.getAbsolutePath());
        return file;
      }
      return null;
    }

    /**
     * Returns null when no file can be created.
     */
    protected abstract File createFile();
  }
}
