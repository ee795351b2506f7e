package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.NotNull;

/**
 * Asks for the errors of all files of the project of a file; they come as events of the server.
 */
public class TypeScriptGetProjectErrCommand extends TypeScriptCommandWithArguments<TypeScriptGetProjectErrCommand.Args> {
  public TypeScriptGetProjectErrCommand(@NotNull String path) {
    // The super constructor sets arguments, so the file can only be filled in after this call.
    super("geterrForProject", new Args());
    arguments.file = LocalFilePath.create(path);
  }

  public static class Args extends TypeScriptFileObject {
    /**
     * Left 0 unless set.
     */
    public int delay;
  }
}
