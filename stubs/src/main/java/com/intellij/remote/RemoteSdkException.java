// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.remote;

public class RemoteSdkException extends Exception {
  public RemoteSdkException(String message) {
    super(message);
  }

  public RemoteSdkException(String message, Throwable cause) {
    super(message, cause);
  }
}
