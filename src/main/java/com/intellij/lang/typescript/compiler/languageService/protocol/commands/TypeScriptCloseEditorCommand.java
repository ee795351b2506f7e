package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Closes a file in the server: the server reads it from the disk again.
 */
public class TypeScriptCloseEditorCommand extends TypeScriptCommandWithArguments<TypeScriptFileObject> {
  /**
   * Kept beside the arguments; only the arguments are sent to the server.
   */
  @NotNull private final VirtualFile myFile;

  public TypeScriptCloseEditorCommand(@NotNull TypeScriptFileObject arguments, @NotNull VirtualFile file) {
    super("close", arguments);
    myFile = file;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }
}
