package com.intellij.psi.css;

import com.intellij.lang.Language;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.tree.IStubFileElementType;

/**
 * The root type of CSS files, whose trees have stubs.
 */
public class CssFileElementType extends IStubFileElementType<PsiFileStub<StylesheetFile>> {
  /**
   * Raise this whenever the stub layout changes, so stubs built before are rebuilt.
   */
  private static final int STUB_VERSION = 1;

  public CssFileElementType(Language language) {
    super("CSS_FILE", language);
  }

  @Override
  public int getStubVersion() {
    return STUB_VERSION;
  }
}
