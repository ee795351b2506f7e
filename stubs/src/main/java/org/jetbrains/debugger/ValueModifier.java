// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

/**
 * Changes the value of a variable in the VM.
 */
public interface ValueModifier {
}
