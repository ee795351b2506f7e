/*
 * Reports a TypeScript variable, function, field, import specifier or class as needing to be
 * included in the config when TypeScriptConfigService says the referring file cannot access the
 * declaring file. It runs only for TypeScript result sinks outside local resolve. checkImpl
 * returns null for most cases, namely no place, an import specifier as the place, missing files,
 * and qualified references into external modules. Only the final config lookup can produce the
 * message key.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigAccessibilityChecker extends JSAccessibilityChecker
{

	public static final TypeScriptConfigAccessibilityChecker INSTANCE = new TypeScriptConfigAccessibilityChecker();

	@SuppressWarnings("unchecked")
	private static final Class[] myClasses = new Class[]{
			JSVariable.class,
			JSFunction.class,
			JSField.class,
			ES6ImportSpecifier.class,
			JSClass.class
	};

	@Override
	@NotNull
	protected Class<? extends JSElement> [] getSuitableClasses()
	{
		return myClasses;
	}

	@Override
	protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element)
	{
		if(place == null)
		{
			return null;
		}

		// A place that is an import specifier is never reported.
		if(place instanceof ES6ImportSpecifier)
		{
			return null;
		}

		// getScope is overridable, and by default it is the virtual file of the place. A null
		// scope, or no containing file for the element, ends the check with null.
		VirtualFile scope = getScope(place);
		final PsiFile elementContainingFile = element.getContainingFile();
		if(scope == null || elementContainingFile == null)
		{
			return null;
		}
		// For a qualified reference such as a.b, an element whose file is an external module, or
		// that lies inside an external module, is not reported.
		if(place instanceof JSReferenceExpression && ((JSReferenceExpression) place).getQualifier() != null)
		{
			if(ES6PsiUtil.isExternalModule(elementContainingFile))
			{
				return null;
			}
			PsiElement module = ES6PsiUtil.findExternalModule(element);
			if(module != null)
			{
				return null;
			}
		}

		// getOriginalFile maps a non-physical copy of the file to its original before the virtual
		// file is taken. A file with no virtual file is not reported.
		final VirtualFile referencedFile = elementContainingFile.getOriginalFile().getVirtualFile();
		if(referencedFile == null)
		{
			return null;
		}

		if(!TypeScriptConfigService.Provider.isAccessible(place.getProject(), scope, referencedFile))
		{
			return "javascript.element.need.to.be.included.to.config";
		}
		return null;
	}

	protected VirtualFile getScope(@Nullable PsiElement place)
	{
		return PsiUtilCore.getVirtualFile(place);
	}

	@Override
	public boolean isAvailable(final AccessibilityProcessingHandler handler, final SinkResolveProcessor resolveProcessor)
	{
		// Limited to TypeScript result sinks and skipped for local resolve.
		return resolveProcessor.getResultSink().isTypeScript() && !resolveProcessor.isLocalResolve();
	}
}
