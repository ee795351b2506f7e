// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.components.PersistentStateComponent;

/**
 * The settings a breakpoint type adds to its breakpoints; the state is what is stored.
 */
public abstract class XBreakpointProperties<T> implements PersistentStateComponent<T> {
}
