/*
 * Wraps a description string as a linter error, adding nothing beyond the base constructor.
 */
package com.intellij.lang.javascript.linter.jscs.config;

import com.intellij.lang.javascript.linter.JSLinterErrorBase;

import org.jetbrains.annotations.NotNull;

public class JscsTypeError extends JSLinterErrorBase
{
	public JscsTypeError(@NotNull String description)
	{
		super(description);
	}
}
