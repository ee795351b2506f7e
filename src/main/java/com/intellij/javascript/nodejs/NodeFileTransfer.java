package com.intellij.javascript.nodejs;

/**
 * Copies files between the local machine and the host of a remote Node.js interpreter; supplied by the remote
 * interpreter support ({@link NodeJSRemoteInterpreterManager#getFileTransfer}).
 */
public interface NodeFileTransfer {
}
