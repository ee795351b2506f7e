// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.highlighter;

import com.intellij.icons.AllIcons;
import com.intellij.lang.xhtml.XHTMLLanguage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class XHtmlFileType extends HtmlFileType {
  public static final XHtmlFileType INSTANCE = new XHtmlFileType();

  private XHtmlFileType() {
    super(XHTMLLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "XHTML";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "XHTML files";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "xhtml";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Xhtml;
  }
}
