package com.intellij.cloudConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Where the settings synchronization stands, as the status bar widget and the menu show it.
 */
public enum StatusInfo {
  /**
   * The user has hidden the synchronization.
   */
  DISABLED,
  /**
   * The settings server cannot be reached.
   */
  OFFLINE,
  /**
   * No account is signed in.
   */
  JBA_NOT_FOUND,
  /**
   * The server refuses the account: it has not agreed to keep its settings there.
   */
  JBA_NOT_ACCEPTED,
  /**
   * The account keeps no settings yet, so this installation can be the first one.
   */
  JBA_NOT_CONNECTED,
  /**
   * The account keeps settings, but this installation does not take part.
   */
  JBA_THIS_NOT_CONNECTED,
  /**
   * An exchange with the settings server is running.
   */
  JBA_IO_OPERATION,
  /**
   * The last exchange failed; the manager keeps its error message.
   */
  JBA_IO_ERROR,
  /**
   * This installation synchronizes its settings with the account.
   */
  JBA_CONNECTED;

  /**
   * True when this is one of the values. With no values given, the answer is false.
   */
  public boolean in(StatusInfo @NotNull ... values) {
    for (StatusInfo value : values) {
      if (this == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every state but DISABLED, including OFFLINE and the error states.
   */
  public boolean notDisabled() {
    return this != DISABLED;
  }
}
