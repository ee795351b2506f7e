/*
 * Describes the TypeScript property-signature node to the stub framework as a type member.
 * createStub turns a TypeScriptPropertySignature into a TypeScriptPropertySignatureStubImpl,
 * deserialize rebuilds the same stub class from a StubInputStream, and construct makes
 * TypeScriptPropertySignatureImpl PSI from an AST node. Unlike the sibling types, both stub
 * constructors get only the source (psi or stream) and parentStub, with no element type argument.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptPropertySignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptPropertySignatureStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPropertySignatureElementType extends TypeScriptTypeMemberElementType<TypeScriptPropertySignatureStub, TypeScriptPropertySignature> {

	public TypeScriptPropertySignatureElementType() {
		// The name goes to the TypeScriptTypeMemberElementType superclass, typed with this file's
		// stub and PSI interfaces.
		super("PROPERTY_SIGNATURE");
	}

	/**
	 * A null psi throws IllegalArgumentException through reportNull(0); the stub is built from psi
	 * and parentStub alone.
	 */
	@NotNull
	@Override
	public TypeScriptPropertySignatureStub createStub(@NotNull final TypeScriptPropertySignature psi, final StubElement parentStub) {
		if(psi == null) {
			reportNull(0);
		}
		final TypeScriptPropertySignatureStubImpl typeScriptPropertySignatureStub = new TypeScriptPropertySignatureStubImpl(psi, parentStub);
		if(typeScriptPropertySignatureStub == null) {
			reportNull(1);
		}
		return typeScriptPropertySignatureStub;
	}

	@Nullable
	@Override
	public PsiElement construct(final ASTNode node) {
		return new TypeScriptPropertySignatureImpl(node);
	}

	/**
	 * Inverse of createStub for stored stubs: a null stream throws through reportNull(2), else the
	 * stub impl reads itself from the stream.
	 */
	@NotNull
	@Override
	public TypeScriptPropertySignatureStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
		if(dataStream == null) {
			reportNull(2);
		}
		final TypeScriptPropertySignatureStubImpl typeScriptPropertySignatureStub = new TypeScriptPropertySignatureStubImpl(dataStream, parentStub);
		if(typeScriptPropertySignatureStub == null) {
			reportNull(3);
		}
		return typeScriptPropertySignatureStub;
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
		// Codes 1 and 3 fill two format slots (class, method); codes 0 and 2 fill three
		// (parameter, class, method).
		final Object[] array = new Object[(n == 1 || n == 3) ? 2 : 3];
		switch(n) {
		case 1:
		case 3: {
			array[0] = "com/intellij/lang/javascript/types/TypeScriptPropertySignatureElementType";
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
		// Slot 1 holds the method name for return-value codes but the class name for argument
		// codes, matching each message's %s order.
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
			array[1] = "com/intellij/lang/javascript/types/TypeScriptPropertySignatureElementType";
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
		final String format = String.format(message, array);
		// Null results throw IllegalStateException and null arguments IllegalArgumentException;
		// the method never returns normally.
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
