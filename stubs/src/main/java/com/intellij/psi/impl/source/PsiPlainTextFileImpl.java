// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source;

import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * A file of plain text: its text is one node, which nothing parses.
 */
public class PsiPlainTextFileImpl extends PsiFileImpl {
  private static final IElementType PLAIN_TEXT_FILE = new IElementType("PLAIN_TEXT_FILE", PlainTextLanguage.INSTANCE);

  public PsiPlainTextFileImpl(@NotNull FileViewProvider viewProvider) {
    super(PLAIN_TEXT_FILE, PLAIN_TEXT_FILE, viewProvider);
  }
}
