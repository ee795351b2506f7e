package com.intellij.lang.javascript.editing;

import com.intellij.lang.Commenter;

import org.jetbrains.annotations.Nullable;

/**
 * Comment markers of JavaScript and its dialects: line comments start with two slashes, block
 * comments are enclosed in slash-star and star-slash.
 */
public class JavascriptCommenter implements Commenter {
  @Nullable
  @Override
  public String getLineCommentPrefix() {
    return "//";
  }

  @Nullable
  @Override
  public String getBlockCommentPrefix() {
    return "/*";
  }

  @Nullable
  @Override
  public String getBlockCommentSuffix() {
    return "*/";
  }
}
