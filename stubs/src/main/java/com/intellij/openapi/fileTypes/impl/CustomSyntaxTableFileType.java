// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes.impl;

import com.intellij.ide.highlighter.custom.SyntaxTable;
import com.intellij.openapi.fileTypes.FileType;

/**
 * A file type whose files are highlighted by a table of keywords and comment markers.
 */
public interface CustomSyntaxTableFileType extends FileType {
  SyntaxTable getSyntaxTable();
}
