/*
 * Represents a JavaScript debugger statement and adds only visitor dispatch: a JavaScript-aware
 * visitor gets visitJSDebuggerStatement, and any other visitor falls back to visitElement.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSDebuggerStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSDebuggerStatementImpl extends JSStatementImpl implements JSDebuggerStatement
{
	public JSDebuggerStatementImpl(IElementType elementType)
	{
		super(elementType);
	}

	@Override
	public void accept(@NotNull PsiElementVisitor visitor)
	{
		if(visitor instanceof JSElementVisitor)
		{
			((JSElementVisitor) visitor).visitJSDebuggerStatement(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}
}
