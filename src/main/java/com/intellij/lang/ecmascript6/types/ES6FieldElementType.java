/*
 * Element type for class fields that reuses the JavaScript variable element type under the name
 * ES6_FIELD. It swaps in the field stub and PSI classes, and it forces a stub for every node of
 * this type.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.stubs.impl.ES6FieldStubImpl;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6FieldImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.types.JSVariableElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6FieldElementType extends JSVariableElementType
{
	public ES6FieldElementType()
	{
		super("ES6_FIELD");
	}

	@NotNull
	@Override
	public JSVariableStub<JSVariable> createStub(@NotNull JSVariable psi, StubElement parentStub)
	{
		// Only this type in the package passes itself to the stub constructor, so the stub is tied
		// to this element type rather than a generic variable type.
		return new ES6FieldStubImpl(psi, parentStub, this);
	}

	@NotNull
	@Override
	public JSVariableStub<JSVariable> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException
	{
		return new ES6FieldStubImpl(dataStream, parentStub, this);
	}

	@Override
	public PsiElement construct(ASTNode node)
	{
		return new ES6FieldImpl(node);
	}

	/**
	 * True for every node, so no field node is left without a stub, whatever check the inherited
	 * version makes.
	 */
	@Override
	public boolean shouldCreateStub(ASTNode node)
	{
		return true;
	}
}
