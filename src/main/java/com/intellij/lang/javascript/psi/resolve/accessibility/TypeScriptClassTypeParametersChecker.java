/*
 * Marks a TypeScript type parameter as not accessible when it belongs to a class or has no owner,
 * and only while the handler is processing statics. Type parameters with owners of any other kind
 * pass with null.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptClassTypeParametersChecker extends JSAccessibilityChecker
{

	public static final JSAccessibilityChecker INSTANCE = new TypeScriptClassTypeParametersChecker();

	@Override
	public boolean isAvailable(final AccessibilityProcessingHandler handler, SinkResolveProcessor resolveProcessor)
	{
		// Runs only when the handler processes statics, so class type parameters are rejected only
		// in that lookup.
		return handler.isProcessStatics();
	}

	@Override
	@Nullable
	protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element)
	{
		if(element instanceof TypeScriptTypeParameter)
		{
			TypeScriptTypeParameterListOwner owner = ((TypeScriptTypeParameter) element).getOwner();
			// A missing owner is handled the same way as a class owner and gets the not-accessible
			// key.
			if(owner == null || owner instanceof TypeScriptClass)
			{
				return "javascript.element.is.not.accessible.message";
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	@NotNull
	protected Class<? extends JSElement> [] getSuitableClasses()
	{
		// A new one-element array is built on each call. check uses it to skip every element that
		// is not a type parameter, so the instanceof test in checkImpl always holds when reached
		// through check.
		return new Class[] {TypeScriptTypeParameter.class};
	}
}
