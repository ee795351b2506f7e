// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.browsers;

public enum BrowserFamily {
  CHROME("Chrome"),
  FIREFOX("Firefox"),
  SAFARI("Safari"),
  OPERA("Opera"),
  EXPLORER("Internet Explorer");

  private final String myName;

  BrowserFamily(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
