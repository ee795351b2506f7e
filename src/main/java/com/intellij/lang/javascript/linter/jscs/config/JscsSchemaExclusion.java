/*
 * Excludes files recognised as the JSCS config file type from remote JSON schema catalog matching.
 */
package com.intellij.lang.javascript.linter.jscs.config;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.jsonSchema.remote.JsonSchemaCatalogExclusion;

import org.jetbrains.annotations.NotNull;

public class JscsSchemaExclusion implements JsonSchemaCatalogExclusion
{
	@Override
	public boolean isExcluded(@NotNull VirtualFile file)
	{
		// Identity comparison works because the file type is a single shared instance.
		return file.getFileType() == JscsConfigFileType.INSTANCE;
	}
}
