/*
 * Represents an object destructuring pattern such as {a, b: c}, built from either an AST node or a
 * stub. It exposes its property entries and finds a property by name.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringObjectStubImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringObjectImpl extends JSStubElementImpl<JSDestructuringObjectStubImpl> implements JSDestructuringObject, StubBasedPsiElement<JSDestructuringObjectStubImpl>
{
	public JSDestructuringObjectImpl(ASTNode node)
	{
		super(node);
	}

	public JSDestructuringObjectImpl(JSDestructuringObjectStubImpl stub)
	{
		super(stub, JSStubElementTypes.DESTRUCTURING_OBJECT);
	}

	@Override
	public void accept(@NotNull PsiElementVisitor visitor)
	{
		if(visitor instanceof JSElementVisitor)
		{
			((JSElementVisitor) visitor).visitJSDestructuringObject(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}

	@Override
	@NotNull
	public JSDestructuringProperty[] getProperties()
	{
		// Properties come from stubs when available and from the AST otherwise, filtered by the
		// DESTRUCTURING_PROPERTIES element types.
		return getStubOrPsiChildren(JSStubElementTypes.DESTRUCTURING_PROPERTIES, JSDestructuringProperty.ARRAY_FACTORY);
	}

	@NotNull
	public static ASTNode[] getProperties(@NotNull ASTNode destructuringObject)
	{
		// Static variant for callers that hold only an AST node; it returns the raw child nodes of
		// the same element types.
		return destructuringObject.getChildren(JSStubElementTypes.DESTRUCTURING_PROPERTIES);
	}

	@Override
	@Nullable
	public JSDestructuringProperty findProperty(@NotNull String name)
	{
		// A linear scan returns the first property whose name equals the argument, so with {a, a}
		// the earlier entry wins; a property whose name is null never matches, and null comes back
		// when nothing matches.
		JSDestructuringProperty[] properties = getProperties();
		for(JSDestructuringProperty property : properties)
		{
			if(name.equals(property.getName()))
			{
				return property;
			}
		}
		return null;
	}
}
