package com.intellij.lang.javascript.service.protocol;

import org.jetbrains.annotations.NotNull;

/**
 * A request written to a language service as JSON: the command, its arguments, the sequence number the answer
 * refers to and the session of the service process.
 */
public class JSLanguageServiceRequest {
  /**
   * Like the other public fields, this goes into the JSON, and is always "request".
   */
  public final String type = "request";
  public final String command;
  public final JSLanguageServiceObject arguments;
  public final long sessionId;
  /**
   * The number that the answer returns as request_seq.
   */
  public final int seq;

  public JSLanguageServiceRequest(@NotNull JSLanguageServiceCommand command,
                                  @NotNull JSLanguageServiceObject arguments,
                                  long sessionId,
                                  int seq) {
    this.command = command.getCommand();
    this.arguments = arguments;
    this.sessionId = sessionId;
    this.seq = seq;
  }
}
