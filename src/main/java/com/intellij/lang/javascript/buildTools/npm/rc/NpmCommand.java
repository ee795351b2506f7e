/*
 * Lists npm subcommands with the word typed on the npm command line and the word used when the
 * same action runs through yarn. Most constants take the lower-cased constant name for both; a few
 * give explicit spellings. The find method maps a typed npm word back to a constant.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum NpmCommand {
  ACCESS, ADD("install", "add"), ADD_USER("adduser"), BIN, BUGS, BUILD, CACHE, CI, COMPLETION, CONFIG, DEDUPE, DEPRECATE,
  DIST_TAG("dist-tag"), DOCS, EDIT, EXPLORE, HELP, HELP_SEARCH("help-search"), INIT, INSTALL,
  INFO, LINK, LOGOUT, LS, NPM, OUTDATED, OWNER, PACK, PING, PREFIX, PRUNE, PUBLISH,
  REBUILD, REPO, RESTART, ROOT, RUN_SCRIPT("run"), SEARCH, SHRINKWRAP, STAR, STARS,
  START, STOP, TAG, TEAM, TEST, UNINSTALL("uninstall", "remove"), UNPUBLISH, UPDATE("update", "upgrade"), VERSION, VIEW, WHOAMI;

  private final String myCliOption;
  private final String myYarnCliOption;

  /**
   * The word is derived from the constant name, so LS gives "ls" for both tools; names holding an
   * underscore, like HELP_SEARCH, pass explicit strings instead.
   */
  NpmCommand() {
    myCliOption = StringUtil.toLowerCase(name());
    myYarnCliOption = myCliOption;
  }

  NpmCommand(@NotNull String cliOption) {
    this(cliOption, cliOption);
  }

  /**
   * A null yarn word falls back to the npm word; ADD gives "install" for npm and "add" for yarn.
   */
  NpmCommand(@NotNull String cliOption, @Nullable String yarnCliOption) {
    myCliOption = cliOption;
    myYarnCliOption = StringUtil.notNullize(yarnCliOption, cliOption);
  }

  @NotNull
  public String getCliOption() {
    return myCliOption;
  }

  @NotNull
  public String getCliOption(boolean yarn) {
    return yarn ? myYarnCliOption : myCliOption;
  }

  @Nullable
  public static NpmCommand find(@Nullable String cliOption) {
    for (NpmCommand command : values()) {
      if (command.getCliOption().equals(cliOption)) {
        return command;
      }
    }
    return null;
  }
}
