/*
 * Registers two stylelint files by their exact names, opening .stylelintrc as JSON and
 * .stylelintignore as plain text.
 */
package com.intellij.lang.css.linter.stylelint.config;

import com.intellij.json.JsonFileType;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.fileTypes.PlainTextFileType;

import org.jetbrains.annotations.NotNull;

public class StylelintConfigFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    // An exact name matcher covers only this precise name, so a file like .stylelintrc.json is not
    // matched by this rule.
    consumer.consume(JsonFileType.INSTANCE, new ExactFileNameMatcher(".stylelintrc"));
    consumer.consume(PlainTextFileType.INSTANCE, new ExactFileNameMatcher(".stylelintignore"));
  }
}
