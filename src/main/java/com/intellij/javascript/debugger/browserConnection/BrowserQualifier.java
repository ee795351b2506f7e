package com.intellij.javascript.debugger.browserConnection;

/**
 * The kind of a browser connected to the IDE: the family, or the Chrome-based browser that needs its own handling.
 */
public enum BrowserQualifier {
  CHROME, YANDEX, DARTIUM, OPERA, FIREFOX, EXPLORER, SAFARI
}
