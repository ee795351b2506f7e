// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.WrapType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

/**
 * Each tag start gets NORMAL wrapping and no line break before it; the IDE's XmlPolicy breaks
 * before tags.
 */
public class XmlPolicy extends XmlFormattingPolicy {
  private final CodeStyleSettings mySettings;

  public XmlPolicy(@NotNull CodeStyleSettings settings, @NotNull FormattingDocumentModel documentModel) {
    super(documentModel);
    mySettings = settings;
  }

  @NotNull
  @Override
  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  @Override
  public WrapType getWrappingTypeForTagBegin(XmlTag tag) {
    return WrapType.NORMAL;
  }

  @Override
  public boolean indentChildrenOf(XmlTag parentTag) {
    return true;
  }

  @Override
  public boolean allowWrapBeforeText() {
    return true;
  }

  @Override
  public boolean insertLineBreakBeforeTag(XmlTag xmlTag) {
    return false;
  }
}
