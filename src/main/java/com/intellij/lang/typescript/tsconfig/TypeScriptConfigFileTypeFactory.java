/*
 * Registers the tsconfig file type for files whose name matches exactly, rather than by extension.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class TypeScriptConfigFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {

    // Only a file named exactly "tsconfig.json" matches, so other JSON files keep their usual
    // type.
    consumer.consume(TypeScriptConfigFileType.INSTANCE, new FileNameMatcher[]{new ExactFileNameMatcher("tsconfig.json")});
  }
}
