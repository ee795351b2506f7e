/*
 * Immutable value holding one package.json key's name, plain short description and HTML full
 * description; PackageJsonEntries creates one per main name and one per alias.
 */
package com.intellij.javascript.nodejs.packageJson.documentation;

import org.jetbrains.annotations.NotNull;

public class PackageJsonEntry {

  private final String myName;
  private final String myShortDescription;
  private final String myHtmlFullDescription;

  public PackageJsonEntry(@NotNull String name, @NotNull String shortDescription, @NotNull String htmlFullDescription) {
    myName = name;
    myShortDescription = shortDescription;
    myHtmlFullDescription = htmlFullDescription;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getShortDescription() {
    return myShortDescription;
  }

  /**
   * When built by PackageJsonEntries, this text starts with "<html>".
   */
  @NotNull
  public String getHtmlFullDescription() {
    return myHtmlFullDescription;
  }
}
