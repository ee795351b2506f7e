/*
 * Caches nothing: a lookup never finds a stored result, and storing or clearing has no effect.
 * Only simple commands get arguments, built from the command itself.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The cache of a service that caches nothing: simple commands are sent with their own arguments.
 */
public class JSLanguageServiceDefaultCacheData implements JSLanguageServiceCacheData {
  @Nullable
  @Override
  public <T> T getValueFromCache(@NotNull JSLanguageServiceCacheableCommand input) {
    return null;
  }

  @Override
  public <T> void putCacheValue(@NotNull JSLanguageServiceCacheableCommand input, @Nullable JSLanguageServiceAnswer answer, @Nullable T value) {
  }

  @Nullable
  @Override
  public JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull JSLanguageServiceCommand input) {
    // Any other command yields null, which the interface reads as nothing to send.
    return input instanceof JSLanguageServiceSimpleCommand ? ((JSLanguageServiceSimpleCommand)input).toSerializableObject() : null;
  }

  @Override
  public void clear() {
  }
}
