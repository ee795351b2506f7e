/*
 * Base class for accessibility checkers. check first filters the resolved element against the
 * subclass's suitable classes, and only then delegates to checkImpl, which returns a message key
 * for an inaccessible element or null. Subclasses must override both getSuitableClasses and
 * checkImpl, because the defaults throw UnsupportedOperationException. isAvailable lets callers
 * skip a checker for a given handler and resolve processor.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSAccessibilityChecker
{
	@Nullable
	protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element)
	{
		throw new UnsupportedOperationException();
	}

	@NotNull
	protected Class<? extends JSElement> [] getSuitableClasses()
	{
		throw new UnsupportedOperationException();
	}

	public abstract boolean isAvailable(final AccessibilityProcessingHandler handler, final SinkResolveProcessor resolveProcessor);

	/**
	 * This is a linear isInstance test over getSuitableClasses, so an empty array makes every
	 * element unsuitable.
	 */
	private boolean isClassSuitable(@NotNull PsiElement element)
	{
		for(Class<? extends JSElement> aClass : getSuitableClasses())
		{
			if(aClass.isInstance(element))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Elements of other types get null without checkImpl being called, so checkImpl may assume the
	 * element is an instance of one of the suitable classes.
	 */
	public String check(@Nullable PsiElement place, @NotNull PsiElement element)
	{
		if(isClassSuitable(element))
		{
			return checkImpl(place, element);
		}
		return null;
	}
}
