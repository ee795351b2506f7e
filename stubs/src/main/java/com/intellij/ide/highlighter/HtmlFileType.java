// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.highlighter;

import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class HtmlFileType extends LanguageFileType {
  public static final HtmlFileType INSTANCE = new HtmlFileType();

  private HtmlFileType() {
    super(HTMLLanguage.INSTANCE);
  }

  protected HtmlFileType(@NotNull Language language) {
    super(language);
  }

  @NotNull
  @Override
  public String getName() {
    return "HTML";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "HTML files";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "html";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Html;
  }
}
