package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * Asks for one kind of the errors of a file and waits for them; the answer may come from the cache of the
 * service while the files haven't changed.
 */
abstract class DiagnosticsSyncRequestBase extends TypeScriptCommandWithArguments<DiagnosticsSyncRequestBase.Args>
  implements JSLanguageServiceCacheableCommand {

  DiagnosticsSyncRequestBase(@NotNull String command, @NotNull String path, @Nullable String projectFileName) {
    super(command, new Args());
    arguments.file = LocalFilePath.create(path);
    arguments.projectFileName = LocalFilePath.create(projectFileName);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The class is compared, so semantic, syntactic and suggestion requests for one file never
    // share a cache entry.
    if (o == null || getClass() != o.getClass()) return false;
    Args other = ((DiagnosticsSyncRequestBase)o).arguments;
    // Only the file and the config decide equality; includeLinePosition is not compared.
    return Objects.equals(arguments.file, other.file) && Objects.equals(arguments.projectFileName, other.projectFileName);
  }

  @Override
  public int hashCode() {
    // The class is hashed as well, to match equals.
    return Objects.hash(getClass(), arguments.file, arguments.projectFileName);
  }

  public static class Args extends TypeScriptFileWithConfigArgs {
    // false: the places come as line and offset (start, end), the form TypeScriptDiagnosticsResponse reads
    public boolean includeLinePosition = false;
  }
}
