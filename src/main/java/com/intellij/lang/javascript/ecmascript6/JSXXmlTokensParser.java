/*
 * A token parser for JSX that reuses the general XML-token parsing but marks the XML literals it
 * builds with the JSX-specific expression element type.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.parsing.JSXmlTokensParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class JSXXmlTokensParser extends JSXmlTokensParser {
  public JSXXmlTokensParser(@NotNull PsiBuilder builder) {
    super(builder);
  }

  public JSXXmlTokensParser(final PsiBuilder builder, @NotNull TokenSet embeddedJsxElementTypes) {
    super(builder, embeddedJsxElementTypes);
  }

  @Override
  @NotNull
  protected IElementType getXmlLiteralExpression() {
    // This is the only difference from the base parser: it decides which element type wraps each
    // parsed XML literal.
    return JSElementTypes.JSX_XML_LITERAL_EXPRESSION;
  }
}
