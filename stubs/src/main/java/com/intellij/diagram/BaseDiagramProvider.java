// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

public abstract class BaseDiagramProvider<T> extends DiagramProvider<T> {
}
