/*
 * Describes the TypeScript single-type node to the stub framework. createStub turns a
 * TypeScriptSingleType into a TypeScriptSingleTypeStubImpl, deserialize rebuilds that stub from a
 * StubInputStream, and construct wraps AST nodes in TypeScriptSingleTypeImpl. Both stub paths pass
 * parentStub and this element type, so stubs made either way report this type. reportNull turns a
 * null argument or result into an exception naming the parameter or method.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptSingleTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSingleTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptSingleTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSingleTypeElementType extends TypeScriptTypeElementType<TypeScriptSingleTypeStub, TypeScriptSingleType> {

	public TypeScriptSingleTypeElementType() {
		// The name goes to the generic TypeScriptTypeElementType superclass, bound here to the
		// single-type stub and PSI interfaces.
		super("SINGLE_TYPE");
	}

	/**
	 * A null psi throws through reportNull(0); otherwise the stub gets psi, parentStub and this
	 * type.
	 */
	@NotNull
	@Override
	public TypeScriptSingleTypeStub createStub(@NotNull final TypeScriptSingleType psi, final StubElement parentStub) {
		if(psi == null) {
			reportNull(0);
		}
		final TypeScriptSingleTypeStubImpl typeScriptSingleTypeStub = new TypeScriptSingleTypeStubImpl(psi, parentStub, this);
		if(typeScriptSingleTypeStub == null) {
			reportNull(1);
		}
		return typeScriptSingleTypeStub;
	}

	/**
	 * Each call returns a new TypeScriptSingleTypeImpl for the node; this body never yields null
	 * despite the annotation.
	 */
	@Nullable
	@Override
	public PsiElement construct(final ASTNode node) {
		return new TypeScriptSingleTypeImpl(node);
	}

	/**
	 * A null stream throws through reportNull(2) before any read; otherwise the same stub class is
	 * built from the stream.
	 */
	@NotNull
	@Override
	public TypeScriptSingleTypeStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
		if(dataStream == null) {
			reportNull(2);
		}
		final TypeScriptSingleTypeStubImpl typeScriptSingleTypeStub = new TypeScriptSingleTypeStubImpl(dataStream, parentStub, this);
		if(typeScriptSingleTypeStub == null) {
			reportNull(3);
		}
		return typeScriptSingleTypeStub;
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
		// Array length is 2 for return-value codes and 3 for argument codes, one entry per %s in
		// the chosen message.
		final Object[] array = new Object[(n == 1 || n == 3) ? 2 : 3];
		switch(n) {
		case 1:
		case 3: {
			array[0] = "com/intellij/lang/javascript/types/TypeScriptSingleTypeElementType";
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
			array[1] = "com/intellij/lang/javascript/types/TypeScriptSingleTypeElementType";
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
		// Example: code 0 gives "Argument for @NotNull parameter 'psi' of
		// com/intellij/lang/javascript/types/TypeScriptSingleTypeElementType.createStub must not
		// be null".
		final String format = String.format(message, array);
		// Every path throws: IllegalStateException for codes 1 and 3, IllegalArgumentException
		// otherwise.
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
