/*
 * Tells the IDE which files belong to JSHint: files with the jshintrc extension or named exactly
 * jshint.json get the config type, and .jshintignore files get plain text.
 */
package com.intellij.lang.javascript.linter.jshint.config;

import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.fileTypes.PlainTextFileType;

import org.jetbrains.annotations.NotNull;

public class JSHintFileTypesFactory extends FileTypeFactory {
  public static final String JSHINTIGNORE_FILENAME = ".jshintignore";

  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    // The extension matcher takes the text after the last dot, so a bare .jshintrc file matches
    // too.
    consumer.consume(JSHintConfigFileType.INSTANCE,
                     new FileNameMatcher[]{new ExtensionFileNameMatcher("jshintrc"), new ExactFileNameMatcher("jshint.json")});
    consumer.consume(PlainTextFileType.INSTANCE, new FileNameMatcher[]{new ExactFileNameMatcher(JSHINTIGNORE_FILENAME)});
  }
}
