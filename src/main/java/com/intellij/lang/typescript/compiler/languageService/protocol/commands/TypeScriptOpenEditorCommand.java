package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens a file in the server, with the text of its editor if it is unsaved (the server reads the file otherwise).
 * The length and the lines of the text are kept to replace the text on the next change.
 */
public class TypeScriptOpenEditorCommand extends TypeScriptCommandWithArguments<TypeScriptOpenEditorCommand.OpenArgs> {
  @NotNull private final VirtualFile myFile;
  private final long myTimestamp;
  private final long myContentLength;
  private final int myLineCount;
  /**
   * Offset of the first character of the last line. With the line count and length it gives the
   * end of the text, so the whole text can be replaced on the next change. For example, "ab\ncd"
   * has length 5, 2 lines, and its last line starts at offset 3.
   */
  private final int myLastLineStartOffset;

  public TypeScriptOpenEditorCommand(@NotNull VirtualFile file,
                                     long timestamp,
                                     long contentLength,
                                     int lineCount,
                                     int lastLineStartOffset,
                                     @Nullable CharSequence content,
                                     @Nullable String projectFileName) {
    super("open", new OpenArgs());
    myFile = file;
    myTimestamp = timestamp;
    myContentLength = contentLength;
    myLineCount = lineCount;
    myLastLineStartOffset = lastLineStartOffset;
    // Normalized the same way as in TypeScriptReloadFileCommand, so both commands name the file
    // alike.
    arguments.file = LocalFilePath.create(JSLanguageServiceUtil.normalizeNameAndPath(file));
    // Null content leaves fileContent null, and the server reads the file itself.
    arguments.fileContent = content != null ? content.toString() : null;
    arguments.projectFileName = LocalFilePath.create(projectFileName);
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  public long getTimestamp() {
    return myTimestamp;
  }

  public long getContentLength() {
    return myContentLength;
  }

  public int getLineCount() {
    return myLineCount;
  }

  public int getLastLineStartOffset() {
    return myLastLineStartOffset;
  }

  public static class OpenArgs extends TypeScriptFileWithConfigArgs {
    public String fileContent;
  }
}
