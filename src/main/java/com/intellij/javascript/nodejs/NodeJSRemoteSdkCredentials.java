package com.intellij.javascript.nodejs;

import com.intellij.remote.RemoteCredentials;

/**
 * The credentials of a remote Node.js interpreter: where the remote host is and how to connect to it. They are
 * produced by the remote interpreter support ({@link NodeJSRemoteInterpreterManager}).
 */
public interface NodeJSRemoteSdkCredentials extends RemoteCredentials {
}
