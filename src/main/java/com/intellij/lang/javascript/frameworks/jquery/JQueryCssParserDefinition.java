/*
 * Registers jQuery CSS with the parsing framework by extending the CSS parser definition and
 * swapping in the jQuery parser, the jQuery file class and a separate file node type; every other
 * setting is inherited from CSSParserDefinition.
 */
package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.lang.PsiParser;
import com.intellij.lang.css.CSSParserDefinition;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class JQueryCssParserDefinition extends CSSParserDefinition {

  /**
   * File node type bound to JQueryCssLanguage, kept apart from the plain CSS one and created once
   * per class load.
   */
  private static final IFileElementType JQUERY_CSS_FILE =
    new IFileElementType("JQUERY_CSS_FILE", JQueryCssLanguage.INSTANCE);

  @Override
  @NotNull
  public PsiParser createParser(Project project) {
    return new JQueryCssParser();
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new JQueryCssFileImpl(viewProvider);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JQUERY_CSS_FILE;
  }

}
