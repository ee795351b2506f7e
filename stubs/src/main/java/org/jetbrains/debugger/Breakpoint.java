// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

/**
 * A breakpoint set in the VM.
 */
public interface Breakpoint {
}
