/*
 * Reports an export specifier, export alias or TypeScript global module export declaration as
 * inaccessible when the place referring to it has the same export scope as the element itself. In
 * that case it returns a message key, and otherwise null. isAvailable returns true for every
 * handler and processor. The checker keeps no state, so the single INSTANCE can be shared.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ES6ExportOnlyAccessibilityChecker extends JSAccessibilityChecker
{

	public static final JSAccessibilityChecker INSTANCE = new ES6ExportOnlyAccessibilityChecker();

	@SuppressWarnings("unchecked")
	private static final Class[] myClasses = new Class[]{
			ES6ExportSpecifier.class,
			ES6ExportSpecifierAlias.class,
			TypeScriptGlobalModuleExportDeclaration.class
	};

	@Override
	@NotNull
	protected Class<? extends JSElement> [] getSuitableClasses()
	{
		return myClasses;
	}

	@Override
	public boolean isAvailable(AccessibilityProcessingHandler handler, SinkResolveProcessor resolveProcessor)
	{
		return true;
	}

	@Override
	@Nullable
	protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element)
	{
		// A null place means no referencing location is known, so nothing is reported.
		if(place == null)
		{
			return null;
		}
		JSElement scope = ES6PsiUtil.getExportScope(place);
		JSElement currentScope = ES6PsiUtil.getExportScope(element);
		// Scopes are compared by identity. For example, a reference inside module A to an export
		// specifier also declared in A yields the message key, while a place whose export scope is
		// a different element gets null.
		if(scope == currentScope)
		{
			return "javascript.export.only.member";
		}
		return null;
	}
}
