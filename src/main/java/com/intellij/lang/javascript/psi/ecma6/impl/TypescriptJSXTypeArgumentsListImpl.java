/*
 * Gathers the type arguments written on a TypeScript JSX element. Each generic-argument child
 * wraps a nested script node, and the type node of that nested script is what gets collected.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypescriptJSXTypeArgumentsListImpl extends JSStubElementImpl<TypeScriptTypeArgumentListStub> implements TypeScriptTypeArgumentList
{
	public TypescriptJSXTypeArgumentsListImpl(ASTNode node)
	{
		super(node);
	}

	public TypescriptJSXTypeArgumentsListImpl(TypeScriptTypeArgumentListStub stub, IStubElementType type)
	{
		super(stub, type);
	}

	@Override
	@NotNull
	public JSTypeDeclaration[] getTypeArguments()
	{
		final List<JSTypeDeclaration> result = new ArrayList<JSTypeDeclaration>();
		// A child with no nested script node, or whose script holds no type node, is skipped. The
		// result can therefore be shorter than the number of such children, and it is empty when
		// there are none.
		for(PsiElement child : findChildrenByType(JSStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT))
		{
			final ASTNode nestedScriptNode = child.getNode().getFirstChildNode();
			if(nestedScriptNode != null)
			{
				final ASTNode typeNode = nestedScriptNode.findChildByType(TypeScriptElementTypes.TYPESCRIPT_TYPES);
				if(typeNode != null)
				{
					// The cast relies on every TYPESCRIPT_TYPES node having a PSI that implements
					// JSTypeDeclaration.
					result.add((JSTypeDeclaration) typeNode.getPsi());
				}
			}
		}
		return result.toArray(JSTypeDeclaration.EMPTY_ARRAY);
	}
}
