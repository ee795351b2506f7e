// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

public abstract class Pass<T> {
  public abstract void pass(T t);
}
