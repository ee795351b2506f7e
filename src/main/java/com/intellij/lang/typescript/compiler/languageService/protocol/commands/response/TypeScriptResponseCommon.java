/*
 * Position and span types shared by the response classes. FileSpan adds a file path to TextSpan's
 * start and end Locations.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;

public class TypeScriptResponseCommon {
  /**
   * A shared zero-length array, so callers can return an empty result without allocating a new
   * one.
   */
  public static final FileSpan[] EMPTY_SPAN_ARRAY = new FileSpan[0];

  public static class TextSpan {
    public Location start;
    public Location end;
  }

  public static class FileSpan extends TextSpan {
    public LocalFilePath file;
  }

  public static class Location {
    public int line;
    public int offset;

    @Override
    public String toString() {
      return "{line:" + line + ", offset:" + offset + '}';
    }
  }
}
