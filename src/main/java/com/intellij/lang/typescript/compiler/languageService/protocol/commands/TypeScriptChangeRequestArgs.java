package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * The arguments of a change of the text of a file: the range from (line, offset) to (endLine, endOffset),
 * one-based, is replaced by insertString.
 */
public class TypeScriptChangeRequestArgs extends TypeScriptFileLocationRequestArgs {
  public int endLine;
  public int endOffset;
  public String insertString;

  /**
   * @return a change that replaces the whole text the server has of the file (of the given length and lines) by
   * the new text
   */
  @NotNull
  public static TypeScriptChangeRequestArgs build(@NotNull VirtualFile file,
                                                  @NotNull CharSequence newText,
                                                  long oldContentLength,
                                                  int oldLineCount,
                                                  int oldLastLineStartOffset) {
    TypeScriptChangeRequestArgs args = new TypeScriptChangeRequestArgs();
    args.file = LocalFilePath.create(JSLanguageServiceUtil.normalizeNameAndPath(file));
    args.line = 1;
    args.offset = 1;
    args.endLine = Math.max(oldLineCount, 1);
    // One past the last column of the old last line: 30 characters with the last line starting at
    // 24 give endOffset 7.
    args.endOffset = (int)(oldContentLength - oldLastLineStartOffset) + 1;
    args.insertString = newText.toString();
    return args;
  }
}
