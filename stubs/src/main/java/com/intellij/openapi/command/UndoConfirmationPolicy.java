// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.command;

public enum UndoConfirmationPolicy {
  DEFAULT, DO_NOT_REQUEST_CONFIRMATION, REQUEST_CONFIRMATION
}
