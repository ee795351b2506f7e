// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io.jsonRpc;

import com.intellij.openapi.util.UserDataHolderBase;

/**
 * One connected JSON-RPC peer.
 */
public abstract class Client extends UserDataHolderBase {
}
