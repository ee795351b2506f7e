// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public class OrderRootType {
  public static final OrderRootType CLASSES = new OrderRootType("CLASSES");
  public static final OrderRootType SOURCES = new OrderRootType("SOURCES");
  public static final OrderRootType DOCUMENTATION = new OrderRootType("DOCUMENTATION");

  private final String myName;

  protected OrderRootType(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String name() {
    return myName;
  }
}
