// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;
import org.jetbrains.annotations.NotNull;

/**
 * An attribute value: the optional quotes and the text between them.
 */
public class XmlAttributeValueImpl extends XmlElementImpl implements XmlAttributeValue {
  public XmlAttributeValueImpl() {
    super(XmlElementType.XML_ATTRIBUTE_VALUE);
  }

  @NotNull
  @Override
  public String getValue() {
    return getValueTextRange().shiftRight(-getTextRange().getStartOffset()).substring(getText());
  }

  @NotNull
  @Override
  public TextRange getValueTextRange() {
    TextRange range = getTextRange();
    ASTNode first = getFirstChildNode();
    ASTNode last = getLastChildNode();
    int start = range.getStartOffset();
    int end = range.getEndOffset();
    if (first != null && first.getElementType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) {
      start = first.getTextRange().getEndOffset();
    }
    if (last != null && last != first && last.getElementType() == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) {
      end = last.getTextRange().getStartOffset();
    }
    return new TextRange(start, Math.max(start, end));
  }
}
