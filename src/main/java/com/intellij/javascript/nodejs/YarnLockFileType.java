/*
 * Defines the yarn.lock file type as one shared instance that highlights through a fixed syntax
 * table rather than a parser. The table marks version, resolved and dependencies as keywords and
 * treats "#" as a comment only when it opens a line.
 */
package com.intellij.javascript.nodejs;

import com.intellij.ide.highlighter.custom.SyntaxTable;
import com.intellij.openapi.fileTypes.impl.CustomSyntaxTableFileType;
import com.intellij.openapi.vfs.VirtualFile;

import icons.JavaScriptLanguageIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnLockFileType implements CustomSyntaxTableFileType {
  public static final YarnLockFileType INSTANCE = new YarnLockFileType();

  /**
   * Built once at construction; with the private constructor, INSTANCE is the only copy.
   */
  private final SyntaxTable mySyntaxTable = createSyntaxTable();

  private YarnLockFileType() {
  }

  @NotNull
  private static SyntaxTable createSyntaxTable() {
    SyntaxTable syntaxTable = new SyntaxTable();
    syntaxTable.addKeyword1("version");
    syntaxTable.addKeyword1("resolved");
    syntaxTable.addKeyword1("dependencies");
    syntaxTable.setLineComment("#");
    syntaxTable.lineCommentOnlyAtStart = true;
    return syntaxTable;
  }

  @Override
  @NotNull
  public String getName() {
    return "yarn.lock";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "yarn.lock";
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    // The whole file name doubles as the default extension, matching the name and description.
    return "yarn.lock";
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return JavaScriptLanguageIcons.Nodejs.Yarn;
  }

  @Override
  public boolean isBinary() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  @Nullable
  public String getCharset(@NotNull VirtualFile file, @NotNull byte[] content) {
    // Null means the file type sets no charset of its own.
    return null;
  }

  @Override
  public SyntaxTable getSyntaxTable() {
    return mySyntaxTable;
  }

}
