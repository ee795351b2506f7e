// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.file;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * A file of a binary type (an image, a file of no known type): of no language, and nothing parses it.
 */
public class PsiBinaryFileImpl extends PsiFileImpl {
  private static final IElementType BINARY_FILE = new IElementType("BINARY_FILE", null);

  public PsiBinaryFileImpl(@NotNull FileViewProvider viewProvider) {
    super(BINARY_FILE, BINARY_FILE, viewProvider);
  }
}
