// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

/**
 * Which members of a scope or object the variables view shows, and under which names.
 */
public interface MemberFilter {
}
