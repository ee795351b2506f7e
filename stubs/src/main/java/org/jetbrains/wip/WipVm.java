// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.wip;

import org.jetbrains.debugger.Vm;

/**
 * A VM spoken to over the WebKit inspector protocol (browsers, Node.js).
 */
public interface WipVm extends Vm {
}
