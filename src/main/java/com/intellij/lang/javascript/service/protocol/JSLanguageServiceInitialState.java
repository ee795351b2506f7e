package com.intellij.lang.javascript.service.protocol;

/**
 * The state a language service process gets, as JSON, right after it has started (see
 * {@link JSLanguageServiceNodeStdProtocolBase}): subclasses add the fields the service needs.
 */
public class JSLanguageServiceInitialState {
  /**
   * Public fields, written to JSON under these names.
   */
  public String sessionId;
  public String pluginName;
  public LocalFilePath pluginPath;
}
