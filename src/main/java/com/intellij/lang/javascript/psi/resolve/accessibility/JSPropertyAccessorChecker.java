/*
 * Decides whether using a getter-only or setter-only member at a place is a read/write mismatch,
 * returning a message key or null. Each branch first classifies the place as a read or a write
 * through doSetterProcessing. Named functions, meaning any JSFunction that is not a function
 * expression, are handled by one branch and JSProperty elements by another.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPropertyAccessorChecker
{
	@Nullable
	public static String getPropertyAccessError(@Nullable PsiElement place, @NotNull PsiElement element, boolean isCompletionProcessor)
	{
		if(place != null && element instanceof JSFunction && !(element instanceof JSFunctionExpression))
		{
			JSFunction function = (JSFunction) element;
			ReadWriteAccessDetector.Access context = doSetterProcessing(place, isCompletionProcessor);
			// A write, or a place that is itself a setter, makes a getter read-only. During
			// completion, a place directly under an expression statement counts as a write, but no
			// message is given there when the getter's containing class exists and has no setter
			// of the same name. In every other case the read-only key is returned.
			if(context == ReadWriteAccessDetector.Access.Write || (place instanceof JSFunction && (
					(JSFunction) place).isSetProperty()))
			{
				PsiElement clazz;
				if(function.isGetProperty() && (!isCompletionProcessor || !(place.getParent() instanceof JSExpressionStatement) ||
						(clazz = JSUtils.getMemberContainingClass(function)) == null ||
								((JSClass) clazz).findFunctionByNameAndKind(function.getName(), JSFunction.FunctionKind.SETTER) != null))
				{
					return "javascript.property.is.read.only.message";
				}
			}
			else if(context == ReadWriteAccessDetector.Access.Read && function.isSetProperty() && !(place instanceof PsiFile) &&
					!(place instanceof JSClass))
			{
				// A read of a setter-only function is reported, except when the place is a PsiFile
				// or a JSClass.
				return "javascript.property.is.write.only.message";
			}
		}

		// Properties follow the same rule without the completion exception: writing a getter or
		// reading a setter is reported.
		if(place != null && element instanceof JSProperty)
		{
			JSProperty property = (JSProperty) element;
			ReadWriteAccessDetector.Access access = doSetterProcessing(place, isCompletionProcessor);
			if(access == ReadWriteAccessDetector.Access.Write && property.isGetProperty())
			{
				return "javascript.property.is.read.only.message";
			}
			else if(access == ReadWriteAccessDetector.Access.Read && property.isSetProperty())
			{
				return "javascript.property.is.write.only.message";
			}
		}
		return null;
	}

	/**
	 * Classifies the place as a read or a write. In completion, a place whose parent is an
	 * expression statement counts as a write. Otherwise the shared JSReadWriteAccessDetector
	 * decides, and a null place counts as a read.
	 */
	@NotNull
	private static ReadWriteAccessDetector.Access doSetterProcessing(@Nullable PsiElement place, boolean isCompletionProcessor)
	{
		final ReadWriteAccessDetector.Access access;
		if(isCompletionProcessor && place != null && place.getParent() instanceof JSExpressionStatement)
		{
			access = ReadWriteAccessDetector.Access.Write;
		}
		else
		{
			access = place != null ? JSReadWriteAccessDetector.ourInstance.getExpressionAccess(place) : ReadWriteAccessDetector.Access.Read;
		}
		return access;
	}
}
