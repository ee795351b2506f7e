package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Several requests to send one after another for one command: the arguments of each request with its command,
 * in order.
 */
public class TypeScriptCommandSetRequest implements JSLanguageServiceObject {
  /**
   * Keyed by the serialized arguments in send order; a later command with equal arguments replaces
   * the earlier one but keeps its first place.
   */
  public final LinkedHashMap<JSLanguageServiceObject, JSLanguageServiceCommand> nestedRequests = new LinkedHashMap<>();

  public TypeScriptCommandSetRequest(@NotNull List<? extends JSLanguageServiceSimpleCommand> commands) {
    for (JSLanguageServiceSimpleCommand command : commands) {
      nestedRequests.put(command.toSerializableObject(), command);
    }
  }
}
