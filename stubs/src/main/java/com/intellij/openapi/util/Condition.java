// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Condition<T> {
  boolean value(T t);

  Condition<Object> NOT_NULL = object -> object != null;

  Condition<Object> TRUE = object -> true;

  Condition<Object> FALSE = object -> false;
}
