// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XHtmlFileType;

/**
 * The file types that the host itself brings.
 */
public class StdFileTypes {
  public static final LanguageFileType HTML = HtmlFileType.INSTANCE;
  public static final LanguageFileType XHTML = XHtmlFileType.INSTANCE;
}
