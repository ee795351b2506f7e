/*
 * Parses a whole JavaScript input: each call builds a new JavaScriptParser over the given builder
 * and stored dialect, parses everything under the root type, and returns the finished tree.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParser implements PsiParser {
  /**
   * May be null and is passed on unchanged; a null dialect still gets the E4X tag parser.
   */
  @Nullable private final JSLanguageDialect myDialect;

  public JSParser(@Nullable final JSLanguageDialect dialect) {
    myDialect = dialect;
  }

  @Override
  @NotNull
  public ASTNode parse(final IElementType root, final PsiBuilder builder) {
    JavaScriptParser<?, ?, ?, ?> javaScriptParser = new JavaScriptParser<>(myDialect, builder);
    javaScriptParser.parseJS(root);
    return builder.getTreeBuilt();
  }
}
