/*
 * Downloads a JavaScript library file into a target directory, first from the development variant
 * of a location and, if that attempt fails with an I/O error, from the given location itself.
 * download builds a file name from the current source and calls fetch. fetch creates the
 * directory, adds a scheme to protocol-relative URLs, and either downloads the file or, when a
 * test root is set, copies a local file mapped from the URL. After download, callers read
 * getActualSource, getTargetFilePath and getLastException, which hold the outcome of the latest
 * call.
 */
package com.intellij.lang.javascript.library.download;

import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.templates.github.DownloadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDownloadManager {

  private ProgressIndicator myProgress;
  private final String myTestRoot;
  private final String myTargetDirPath;
  private JSDownloadException myLastException;
  private String myActualSource;
  private String myTargetFilePath;

  public JSDownloadManager(@Nullable String testRoot) {
    this(getTargetDirPath(), testRoot);
  }

  public JSDownloadManager(String targetDirPath, @Nullable String testRoot) {
    myTestRoot = testRoot;
    myTargetDirPath = targetDirPath;
    myLastException = null;
  }

  static public String getTargetDirPath() {
    return JSUtils.getExtLibsDirPath();
  }

  public void setProgressIndicator(final @Nullable ProgressIndicator progressIndicator) {
    myProgress = progressIndicator;
  }

  /**
   * @return path to the downloaded file, or null if loading fails
   */
  public @Nullable String download(final @NotNull String location, final @NotNull String extension) {
    // This must be assigned before getResultFileName, which builds the name from this field rather
    // than from its arguments.
    myActualSource = JSLibraryUtil.getDevVersionLocation(location);

    String targetFileName = getResultFileName(extension, true);
    myLastException = null;

    try {
      return fetch(myActualSource, targetFileName);

    }
    catch (JSDownloadException jde) {
      // Only failures wrapping an IOException trigger the retry; a directory-creation failure has
      // no cause, so it is returned without a second attempt.
      if (jde.getCause() instanceof IOException) { // try to load production version
        try {
          myActualSource = location;
          targetFileName = getResultFileName(extension, false);
          return fetch(myActualSource, targetFileName);

        }
        catch (JSDownloadException jde1) {
          myLastException = jde1;
          return null;
        }
      }
      else {
        myLastException = jde;
        return null;
      }
    }
  }

  protected @NotNull String getResultFileName(@NotNull String extension, boolean development) {
    return JSLibraryUtil.makeUniqueFileName(myActualSource, development) + extension;
  }

  public String getActualSource() {
    return myActualSource;
  }

  public @Nullable JSDownloadException getLastException() {
    return myLastException;
  }

  private @NotNull String fetch(String location, String targetFileName) throws JSDownloadException {
    // create the directory if it doesn't exist
    File targetDir = new File(myTargetDirPath);
    if (!targetDir.exists()) {
      if (!targetDir.mkdirs()) {
        throw new JSDownloadException("Can not create " + myTargetDirPath + " directory.");
      }
    }

    // add a scheme to protocol-relative urls
    if (location.startsWith("//")) {
      location = "http:" + location;
    }
    String targetPath = myTargetDirPath + File.separatorChar + targetFileName;
    File targetFile = new File(targetPath);
    try {
      if (myTestRoot == null) {
        DownloadUtil.downloadAtomically(myProgress, location, targetFile);
      }
      else {
        final File f = new File(location.replaceFirst("^(http|https)://", FileUtil.toSystemIndependentName(myTestRoot) + "/"));
        FileUtil.copy(f, targetFile);
      }
      // Set only on success, so a failed call leaves the previous path in place.
      myTargetFilePath = targetPath;
    }
    catch (IOException ioe) {
      // Removes any partial copy so a failed fetch leaves no file at the target path.
      if (targetFile.exists()) {
        FileUtil.delete(targetFile);
      }
      throw new JSDownloadException(ioe);
    }
    return targetPath;
  }

  public String getTargetFilePath() {
    return myTargetFilePath;
  }

  static public class JSDownloadException extends Exception {

    public JSDownloadException(final String message) {
      super(message);
    }

    public JSDownloadException(final Throwable e) {
      super(e);
    }

    /**
     * Maps the wrapped cause to a short text; with no cause the exception's own message is used,
     * and null becomes an empty string.
     */
    public @NotNull String getReason() {
      final Throwable t = getCause();
      if (t == null) {
        return StringUtil.notNullize(getMessage());
      } else if (t instanceof FileNotFoundException) {
        return "File not found";
      } else if (t instanceof UnknownHostException) {
        return "Unknown host";
      } else {
        return StringUtil.notNullize(t.getMessage());
      }
    }
  }
}
