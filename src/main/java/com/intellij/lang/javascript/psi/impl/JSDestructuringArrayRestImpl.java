/*
 * Represents the rest entry of an array destructuring pattern, for example ...rest in [a,
 * ...rest]. It can be built from an AST node or from a JSDestructuringArrayRestStub, and it
 * exposes the variable the entry declares.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringArrayRestImpl extends JSStubElementImpl<JSDestructuringArrayRestStub> implements StubBasedPsiElement<JSDestructuringArrayRestStub>, JSDestructuringArrayRestElement
{
	public JSDestructuringArrayRestImpl(ASTNode node)
	{
		super(node);
	}

	@Override
	public void accept(@NotNull PsiElementVisitor visitor)
	{
		if(visitor instanceof JSElementVisitor)
		{
			((JSElementVisitor) visitor).visitJSDestructuringArrayRestElement(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}

	/**
	 * Stub-backed constructor, with the element type fixed to DESTRUCTURING_ARRAY_REST.
	 */
	public JSDestructuringArrayRestImpl(JSDestructuringArrayRestStub stub)
	{
		super(stub, JSStubElementTypes.DESTRUCTURING_ARRAY_REST);
	}

	@Nullable
	@Override
	public JSVariable getVariable()
	{
		// Takes the first child whose type is in the VARIABLES token set, reading stubs when
		// available; the result is cast to JSVariable, and null comes back when no such child
		// exists.
		return (JSVariable) JSStubBasedPsiTreeUtil.getStubOrPsiChild(this, JSExtendedLanguagesTokenSetProvider.VARIABLES);
	}
}
