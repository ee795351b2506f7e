package com.intellij.lang.javascript.service.protocol;

import org.jetbrains.annotations.NotNull;

/**
 * A command that carries its arguments itself: the object sent to the service doesn't depend on the state of the
 * service.
 */
public interface JSLanguageServiceSimpleCommand extends JSLanguageServiceCommand {
  /**
   * The arguments written with the command, as they are.
   */
  @NotNull
  JSLanguageServiceObject toSerializableObject();
}
