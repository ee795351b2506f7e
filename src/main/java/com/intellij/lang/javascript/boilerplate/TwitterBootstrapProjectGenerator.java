/*
 * Offers a project template that downloads the release archive for a chosen tag of the GitHub
 * repository named below. The base generator uses the display name, user and repository names,
 * description and icon to present and fetch the template.
 */
package com.intellij.lang.javascript.boilerplate;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.templates.github.AbstractGithubTagDownloadedProjectGenerator;
import com.intellij.platform.templates.github.GithubTagInfo;

import icons.JavaScriptLanguageIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwitterBootstrapProjectGenerator extends AbstractGithubTagDownloadedProjectGenerator {
  @NotNull
  @Override
  protected String getDisplayName() {
    return "Bootstrap";
  }

  @NotNull
  @Override
  public String getGithubUserName() {
    return "twbs";
  }

  @NotNull
  @Override
  public String getGithubRepositoryName() {
    return "bootstrap";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "<html>Sleek, intuitive, and powerful front-end framework for faster and easier web development"
      + " <a href='http://getbootstrap.com'>http://getbootstrap.com</a></html>";
  }

  @Nullable
  @Override
  public String getPrimaryZipArchiveUrlForDownload(@NotNull GithubTagInfo tag) {
    // Tags named "vN" and "N" both give version "N", and the URL always re-adds the "v" in its
    // download directory, while the archive name carries the bare version.
    String version = StringUtil.trimStart(tag.getName(), "v");
    return "https://github.com/twbs/bootstrap/releases/download/v" + version + "/bootstrap-" + version + "-dist.zip";
  }

  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.Logos.Twitter_bootstrap_logo;
  }
}
