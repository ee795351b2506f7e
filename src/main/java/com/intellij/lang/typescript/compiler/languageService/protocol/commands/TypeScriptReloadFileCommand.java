/*
 * Builds a "reload" request from a virtual file: the normalized path goes into the arguments. The
 * file itself is kept so the caller can match the request back to it through getFile.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Makes the server read a file (changed on the disk) again.
 */
public class TypeScriptReloadFileCommand extends TypeScriptCommandWithArguments<TypeScriptReloadFileCommand.ReloadArgs> {
  @NotNull private final VirtualFile myFile;

  public TypeScriptReloadFileCommand(@NotNull VirtualFile file) {
    super("reload", new ReloadArgs());
    myFile = file;
    arguments.file = LocalFilePath.create(JSLanguageServiceUtil.normalizeNameAndPath(file));
    // Setting tmpfile to the same path as file makes the server take the new text from the file's
    // own location on disk.
    arguments.tmpfile = arguments.file;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  public static class ReloadArgs extends TypeScriptFileObject {
    /** the file to read the text from */
    public LocalFilePath tmpfile;
  }
}
