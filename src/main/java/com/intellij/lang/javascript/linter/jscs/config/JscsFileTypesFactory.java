/*
 * Registers the JSCS config file type with the platform, mapping names with the jscsrc extension
 * and names matching the *.jscs.json pattern to it.
 */
package com.intellij.lang.javascript.linter.jscs.config;

import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

public class JscsFileTypesFactory extends FileTypeFactory
{
	@Override
	public void createFileTypes(@NotNull FileTypeConsumer consumer)
	{
		// The wildcard matcher is needed for compound names like a.jscs.json, whose extension
		// alone is json.
		consumer.consume(JscsConfigFileType.INSTANCE,
				new ExtensionFileNameMatcher("jscsrc"),
				FileNameMatcherFactory.getInstance().createMatcher("*.jscs.json"));
	}
}
