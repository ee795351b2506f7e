/*
 * Registers file-name associations: the exact name .babelrc and the jsb2 and jsb3 extensions are
 * treated as JSON, and names matching *.js.flow as Flow JavaScript.
 */
package com.intellij.lang.javascript;

import com.intellij.json.JsonFileType;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.ultimate.PluginVerifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

final class JSFileTypeFactory extends FileTypeFactory {

  {
    // The instance initializer runs this check each time the factory is constructed, before
    // createFileTypes can be called on it.
    PluginVerifier.verifyUltimatePlugin();
  }

  @Override
  public void createFileTypes(@NotNull final FileTypeConsumer consumer) {
    consumer.consume(JsonFileType.INSTANCE, new FileNameMatcher[]{new ExactFileNameMatcher(".babelrc")});
    // One call registers both extensions, split on the semicolon.
    consumer.consume(JsonFileType.INSTANCE, "jsb2;jsb3");
    consumer.consume(FlowJSFileType.INSTANCE, FileNameMatcherFactory.getInstance().createMatcher("*.js.flow"));
  }
}
