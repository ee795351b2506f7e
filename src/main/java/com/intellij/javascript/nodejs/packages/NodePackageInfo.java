/*
 * Holds the details parsed from one npm package record and renders them as an HTML fragment. The
 * constructor copies the version list into an immutable list, and the getters expose parts of the
 * data. formatHtmlDescription builds the body section by section through addSection, then
 * createHtml wraps it in a page styled with the current label font.
 */
package com.intellij.javascript.nodejs.packages;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.Font;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageInfo {

  private final String myPackageName;
  @NotNull private final String myDescription;
  @NotNull private final ImmutableList<String> myVersions;
  @Nullable private final String myLatestVersion;
  @Nullable private final String myAuthor;
  @Nullable private final String myRepositoryUrl;

  public NodePackageInfo(@NotNull String packageName,
                         @NotNull String description,
                         @NotNull List<String> versions,
                         @Nullable String latestVersion,
                         @Nullable String author,
                         @Nullable String repositoryUrl) {
    myPackageName = packageName;
    myDescription = description;
    // Because the versions are copied into an ImmutableList, later changes to the caller's list do
    // not show up in getVersions.
    myVersions = ImmutableList.copyOf(versions);
    myLatestVersion = latestVersion;
    myAuthor = author;
    myRepositoryUrl = repositoryUrl;
  }

  @NotNull
  public ImmutableList<String> getVersions() {
    //noinspection ConstantConditions
    return myVersions;
  }

  @NotNull
  public String getDescription() {
    //noinspection ConstantConditions
    return myDescription;
  }

  @Nullable
  public String getLatestVersion() {
    return myLatestVersion;
  }

  /**
   * Sections appear in a fixed order: the untitled description, then latest version, author,
   * repository, and a registry link built from the package name. A section whose value is null is
   * left out entirely, but the registry link is always present.
   */
  @NotNull
  public String formatHtmlDescription() {
    StringBuilder buf = new StringBuilder();
    addSection(buf, null, myDescription, false);
    addSection(buf, "Version", myLatestVersion, false);
    addSection(buf, "Author", myAuthor, false);
    addSection(buf, "Repository", myRepositoryUrl, true);
    addSection(buf, "More details", "https://npmjs.org/package/" + myPackageName, true);
    //noinspection ConstantConditions
    return createHtml(buf.toString());
  }

  @NotNull
  public static String createHtml(@NotNull String innerBodyHtml) {
    // The label font drives both the body CSS and the h4 rule, so section titles match the family
    // and size of ordinary UI text.
    Font font = StartupUiUtil.getLabelFont();
    return "<html><head>" + UIUtil.getCssFontDeclaration(font, null, null, null) +
           "<style>" +
           "h4 {" +
           "font-family:'" + font.getFamily() + "';" +
           " font-size:" + font.getSize() + "pt;" +
           "}" +
           "</style>" +
           "</head>" +
           "<body>" + innerBodyHtml + "</body></html>";
  }

  /**
   * A null data value drops the whole section, including its title. Title and data are
   * XML-escaped. With url set, the same escaped text serves as both the href and the link label.
   * Every section that is written ends in a line break.
   */
  private static void addSection(@NotNull StringBuilder buf, @Nullable String title, @Nullable String data, boolean url) {
    if (data == null) {
      return;
    }
    if (title != null) {
      buf.append("<h4>").append(StringUtil.escapeXmlEntities(title)).append("</h4>");
    }
    if (url) {
      buf.append("<a href=\"").append(StringUtil.escapeXmlEntities(data)).append("\">").append(StringUtil.escapeXmlEntities(data)).append("</a>");
    }
    else {
      buf.append(StringUtil.escapeXmlEntities(data));
    }
    buf.append("<br/>");
  }
}
