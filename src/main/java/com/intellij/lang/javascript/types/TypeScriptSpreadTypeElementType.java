/*
 * Describes the TypeScript spread-type node to the stub framework. createStub and deserialize both
 * build a TypeScriptSpreadTypeStubImpl from parentStub and this element type alone: no data from
 * psi or from the stream goes into the stub. construct wraps AST nodes in
 * TypeScriptSpreadTypeImpl. The psi and dataStream arguments are only null-checked, and reportNull
 * throws on a null argument or result.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSpreadType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptSpreadTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSpreadTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptSpreadTypeStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSpreadTypeElementType extends TypeScriptTypeElementType<TypeScriptSpreadTypeStub, TypeScriptSpreadType> {

	public TypeScriptSpreadTypeElementType() {
		// The name goes to the TypeScriptTypeElementType superclass, bound to the spread-type stub
		// and PSI interfaces.
		super("SPREAD_TYPE");
	}

	/**
	 * psi is checked for null (reportNull(0)) but not otherwise read; the stub depends only on its
	 * parent and this type.
	 */
	@NotNull
	@Override
	public TypeScriptSpreadTypeStub createStub(@NotNull final TypeScriptSpreadType psi, final StubElement parentStub) {
		if(psi == null) {
			reportNull(0);
		}
		final TypeScriptSpreadTypeStubImpl typeScriptSpreadTypeStub = new TypeScriptSpreadTypeStubImpl(parentStub, this);
		if(typeScriptSpreadTypeStub == null) {
			reportNull(1);
		}
		return typeScriptSpreadTypeStub;
	}

	/**
	 * Returns the specific TypeScriptSpreadType rather than PsiElement, always as a new
	 * TypeScriptSpreadTypeImpl.
	 */
	@Nullable
	@Override
	public TypeScriptSpreadType construct(final ASTNode node) {
		return new TypeScriptSpreadTypeImpl(node);
	}

	/**
	 * Reads nothing from dataStream, so the stub is rebuilt the same way createStub builds it;
	 * only a null stream (reportNull(2)) changes the outcome.
	 */
	@NotNull
	@Override
	public TypeScriptSpreadTypeStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
		if(dataStream == null) {
			reportNull(2);
		}
		final TypeScriptSpreadTypeStubImpl typeScriptSpreadTypeStub = new TypeScriptSpreadTypeStubImpl(parentStub, this);
		if(typeScriptSpreadTypeStub == null) {
			reportNull(3);
		}
		return typeScriptSpreadTypeStub;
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
		// Two slots for the return-value message and three for the argument message; a mismatch
		// would leave a %s unmatched in String.format.
		final Object[] array = new Object[(n == 1 || n == 3) ? 2 : 3];
		switch(n) {
		case 1:
		case 3: {
			array[0] = "com/intellij/lang/javascript/types/TypeScriptSpreadTypeElementType";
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
			array[1] = "com/intellij/lang/javascript/types/TypeScriptSpreadTypeElementType";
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
		// Example: code 3 gives "@NotNull method
		// com/intellij/lang/javascript/types/TypeScriptSpreadTypeElementType.deserialize must not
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
