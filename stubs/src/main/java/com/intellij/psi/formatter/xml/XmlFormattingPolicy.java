// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.WrapType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

/**
 * How the tags of a markup language are wrapped and indented.
 */
public abstract class XmlFormattingPolicy {
  private final FormattingDocumentModel myDocumentModel;

  protected XmlFormattingPolicy(@NotNull FormattingDocumentModel documentModel) {
    myDocumentModel = documentModel;
  }

  @NotNull
  public FormattingDocumentModel getDocumentModel() {
    return myDocumentModel;
  }

  @NotNull
  public abstract CodeStyleSettings getSettings();

  public abstract WrapType getWrappingTypeForTagBegin(XmlTag tag);

  public abstract boolean indentChildrenOf(XmlTag parentTag);

  public abstract boolean allowWrapBeforeText();

  public abstract boolean insertLineBreakBeforeTag(XmlTag xmlTag);

  protected boolean isInlineTag(XmlTag tag) {
    return false;
  }
}
