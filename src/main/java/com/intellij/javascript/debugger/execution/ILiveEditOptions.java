package com.intellij.javascript.debugger.execution;

/**
 * The options of live editing, a service another plug-in registers: whether pages are debugged through the IDE's
 * extension in Chrome rather than the browser's own debugging protocol.
 */
public interface ILiveEditOptions {
  /**
   * True to use the extension; false to use the browser's own debugging protocol.
   */
  boolean isUseJBChromeExtension();
}
