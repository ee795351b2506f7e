/*
 * Describes the TypeScript this-type node to the stub framework. Both createStub and deserialize
 * build a TypeScriptThisTypeStubImpl from parentStub and this element type only, so the stub holds
 * no data from psi or from the stream. construct wraps AST nodes in TypeScriptThisTypeImpl. The
 * psi and dataStream arguments are only null-checked, with reportNull throwing on a null argument
 * or result.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptThisTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptThisTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptThisTypeStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptThisTypeElementType extends TypeScriptTypeElementType<TypeScriptThisTypeStub, TypeScriptThisType> {

	public TypeScriptThisTypeElementType() {
		// The name goes to the TypeScriptTypeElementType superclass, bound to the this-type stub
		// and PSI interfaces.
		super("THIS_TYPE");
	}

	/**
	 * psi is null-checked through reportNull(0) but not passed to the stub, whose content is fixed
	 * by parent and type.
	 */
	@NotNull
	@Override
	public TypeScriptThisTypeStub createStub(@NotNull final TypeScriptThisType psi, final StubElement parentStub) {
		if(psi == null) {
			reportNull(0);
		}
		final TypeScriptThisTypeStubImpl typeScriptThisTypeStub = new TypeScriptThisTypeStubImpl(parentStub, this);
		if(typeScriptThisTypeStub == null) {
			reportNull(1);
		}
		return typeScriptThisTypeStub;
	}

	/**
	 * Returns the specific TypeScriptThisType, always a new TypeScriptThisTypeImpl around the
	 * node.
	 */
	@Nullable
	@Override
	public TypeScriptThisType construct(final ASTNode node) {
		return new TypeScriptThisTypeImpl(node);
	}

	/**
	 * No bytes are read from dataStream; the stub is recreated exactly as createStub makes it,
	 * after the null check of reportNull(2).
	 */
	@NotNull
	@Override
	public TypeScriptThisTypeStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
		if(dataStream == null) {
			reportNull(2);
		}
		final TypeScriptThisTypeStubImpl typeScriptThisTypeStub = new TypeScriptThisTypeStubImpl(parentStub, this);
		if(typeScriptThisTypeStub == null) {
			reportNull(3);
		}
		return typeScriptThisTypeStub;
	}

	// Codes 0 and 2 report a null @NotNull argument, 1 and 3 a null @NotNull return value.
	private static void reportNull(final int n) {
		final String message;
		switch(n) {
		case 1:
		case 3: {
			message = "@NotNull method %s.%s must not return null";
			break;
		}
		default: {
			message = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
			break;
		}
		}
		// Length 2 fits the two %s slots of the return-value message, length 3 the three of the
		// argument message.
		final Object[] array = new Object[(n == 1 || n == 3) ? 2 : 3];
		switch(n) {
		case 1:
		case 3: {
			array[0] = "com/intellij/lang/javascript/types/TypeScriptThisTypeElementType";
			break;
		}
		case 2: {
			array[0] = "dataStream";
			break;
		}
		default: {
			array[0] = "psi";
			break;
		}
		}
		switch(n) {
		case 1: {
			array[1] = "createStub";
			break;
		}
		case 3: {
			array[1] = "deserialize";
			break;
		}
		default: {
			array[1] = "com/intellij/lang/javascript/types/TypeScriptThisTypeElementType";
			break;
		}
		}
		switch(n) {
		case 1:
		case 3: {
			break;
		}
		case 2: {
			array[2] = "deserialize";
			break;
		}
		default: {
			array[2] = "createStub";
			break;
		}
		}
		// Example: code 1 gives "@NotNull method
		// com/intellij/lang/javascript/types/TypeScriptThisTypeElementType.createStub must not
		// return null".
		final String format = String.format(message, array);
		switch(n) {
		case 1:
		case 3: {
			throw new IllegalStateException(format);
		}
		default: {
			throw new IllegalArgumentException(format);
		}
		}
	}
}
