package com.intellij.lang.javascript.service.protocol;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command of a language service, by its name in the protocol.
 */
public interface JSLanguageServiceCommand {
  /**
   * The name written as "command" in the request, see JSLanguageServiceRequest.
   */
  @NotNull
  String getCommand();

  /**
   * @return the text shown while the command runs, or null to show nothing
   */
  @Nullable
  default String getPresentableText(@NotNull Project project) {
    return null;
  }
}
