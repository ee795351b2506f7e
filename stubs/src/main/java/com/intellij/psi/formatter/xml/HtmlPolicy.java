// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.WrapType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;

/**
 * The HTML rules: inline tags flow with the text, the children of some tags are not indented.
 */
public class HtmlPolicy extends XmlFormattingPolicy {
  private final CodeStyleSettings mySettings;
  private final HtmlCodeStyleSettings myHtmlSettings;

  public HtmlPolicy(@NotNull CodeStyleSettings settings, @NotNull FormattingDocumentModel documentModel) {
    super(documentModel);
    mySettings = settings;
    myHtmlSettings = settings.getCustomSettings(HtmlCodeStyleSettings.class);
  }

  @NotNull
  @Override
  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  @Override
  public WrapType getWrappingTypeForTagBegin(XmlTag tag) {
    return isInlineTag(tag) ? WrapType.NORMAL : WrapType.ALWAYS;
  }

  @Override
  public boolean indentChildrenOf(XmlTag parentTag) {
    return parentTag == null || !checkName(parentTag, myHtmlSettings.HTML_DO_NOT_INDENT_CHILDREN_OF);
  }

  @Override
  public boolean allowWrapBeforeText() {
    return true;
  }

  @Override
  public boolean insertLineBreakBeforeTag(XmlTag xmlTag) {
    // This stub breaks before every tag that is not inline, unlike the IDE, which breaks only
    // before the tags its settings list for that.
    return !isInlineTag(xmlTag);
  }

  @Override
  protected boolean isInlineTag(XmlTag tag) {
    return checkName(tag, myHtmlSettings.HTML_INLINE_ELEMENTS);
  }

  protected boolean checkName(XmlTag tag, String option) {
    return checkName(tag, option, true);
  }

  /**
   * Whether the tag's name is in the comma-separated list.
   */
  protected boolean checkName(XmlTag tag, String option, boolean ignoreCase) {
    if (option == null) return false;
    String name = ignoreCase ? tag.getName().toLowerCase(Locale.US) : tag.getName();
    for (String each : option.split(",")) {
      String trimmed = each.trim();
      if (ignoreCase ? trimmed.equalsIgnoreCase(name) : trimmed.equals(name)) return true;
    }
    return false;
  }
}
