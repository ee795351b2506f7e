/*
 * Carries the requests of the nested commands of a composite command as one argument object, in
 * the order of the list it is given.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceRequest;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The arguments of a {@link TypeScriptCompositeCommand}: the requests of its commands.
 */
public class TypeScriptCompositeRequest implements JSLanguageServiceObject {
  /**
   * This is the constructor's list itself, not a copy, so later changes by its owner show here.
   */
  public final List<JSLanguageServiceRequest> nestedRequests;

  public TypeScriptCompositeRequest(@NotNull List<JSLanguageServiceRequest> nestedRequests) {
    this.nestedRequests = nestedRequests;
  }
}
