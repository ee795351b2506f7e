/*
 * Represents an array destructuring pattern such as [a, b] and is backed by a stub of type
 * DESTRUCTURING_ARRAY. During resolution its direct expression children are offered as
 * declarations to a scope processor. Its element list and optional rest entry can be read from the
 * stub tree or from the AST, whichever is present.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringArrayStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringArrayImpl extends JSStubElementImpl<JSDestructuringArrayStubImpl> implements JSDestructuringArray, StubBasedPsiElement<JSDestructuringArrayStubImpl>
{
	public JSDestructuringArrayImpl(ASTNode node)
	{
		super(node);
	}

	/**
	 * Builds the element from an existing stub, with the element type fixed to
	 * DESTRUCTURING_ARRAY.
	 */
	public JSDestructuringArrayImpl(JSDestructuringArrayStubImpl stub)
	{
		super(stub, JSStubElementTypes.DESTRUCTURING_ARRAY);
	}

	@Override
	public void accept(@NotNull PsiElementVisitor visitor)
	{
		if(visitor instanceof JSElementVisitor)
		{
			((JSElementVisitor) visitor).visitJSDestructuringArray(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}

	@Override
	public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place)
	{
		// Only direct JSExpression children are offered, in source order, and nested ones are not;
		// getChildrenOfType yields null rather than an empty array when there are none, hence the
		// check.
		final JSExpression[] declaredElements = PsiTreeUtil.getChildrenOfType(this, JSExpression.class);
		if(declaredElements != null)
		{
			for(JSExpression child : declaredElements)
			{
				// Visiting stops as soon as the processor asks to stop.
				if(!processor.execute(child, state))
				{
					return false;
				}
			}
		}
		// True when no child stopped the processor, so resolution continues into outer scopes.
		return true;
	}

	@NotNull
	@Override
	public JSInitializerOwner[] getElements()
	{
		final JSDestructuringArrayStubImpl stub = getGreenStub();
		// Both branches filter by the same INITIALIZER_OWNERS token set, so callers get the same
		// elements whether they are read from the stub tree or streamed from the AST.
		if(stub != null)
		{
			return getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.INITIALIZER_OWNERS, JSInitializerOwner.ARRAY_FACTORY);
		}
		return JSArrayLiteralExpressionImpl.getExpressionStream(this, JSExtendedLanguagesTokenSetProvider.INITIALIZER_OWNERS).toArray(JSInitializerOwner[]::new);
	}

	@Nullable
	@Override
	public JSDestructuringArrayRestElement getRestElement()
	{
		// Null when the pattern has no rest entry such as ...rest.
		return getStubOrPsiChild(JSStubElementTypes.DESTRUCTURING_ARRAY_REST);
	}
}
