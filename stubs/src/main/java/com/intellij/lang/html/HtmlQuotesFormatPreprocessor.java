// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.html;

import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessorHelper;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTokenType;
import org.jetbrains.annotations.NotNull;

public class HtmlQuotesFormatPreprocessor {
  /**
   * Puts the attribute values of the visited tags in the quotes of the given style.
   */
  public static class HtmlQuotesConverter extends XmlRecursiveElementVisitor {
    private final CodeStyleSettings.QuoteStyle myQuoteStyle;
    private final PsiElement myContext;
    private final PostFormatProcessorHelper myHelper;

    public HtmlQuotesConverter(@NotNull CodeStyleSettings.QuoteStyle style, @NotNull PsiElement context,
                               @NotNull PostFormatProcessorHelper helper) {
      myQuoteStyle = style;
      myContext = context;
      myHelper = helper;
    }

    @Override
    public void visitXmlAttributeValue(XmlAttributeValue value) {
      char quote = myQuoteStyle.quote;
      if (quote == 0 || !myHelper.isElementFullyInRange(value)) return;
      for (PsiElement child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
        var node = child.getNode();
        if ((node.getElementType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER ||
             node.getElementType() == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) &&
            node instanceof com.intellij.psi.impl.source.tree.LeafElement &&
            !node.getText().equals(String.valueOf(quote)) && !value.getValue().contains(String.valueOf(quote))) {
          ((com.intellij.psi.impl.source.tree.LeafElement)node).replaceWithText(String.valueOf(quote));
        }
      }
    }
  }
}
