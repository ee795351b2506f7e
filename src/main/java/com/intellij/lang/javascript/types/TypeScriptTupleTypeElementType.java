/*
 * Describes the TypeScript tuple-type node to the stub framework. createStub turns a
 * TypeScriptTupleType into a TypeScriptTupleTypeStubImpl, deserialize rebuilds the same class from
 * a StubInputStream, and construct wraps AST nodes in TypeScriptTupleTypeImpl. Both stub paths
 * pass parentStub and this element type, so the stub points back to this type whichever way it was
 * made. reportNull turns a null argument or result into an exception naming the parameter or
 * method.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTupleTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTupleTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTupleTypeElementType extends TypeScriptTypeElementType<TypeScriptTupleTypeStub, TypeScriptTupleType> {

	public TypeScriptTupleTypeElementType() {
		// The name goes to the TypeScriptTypeElementType superclass, bound to the tuple-type stub
		// and PSI interfaces.
		super("TUPLE_TYPE");
	}

	/**
	 * A null psi throws IllegalArgumentException via reportNull(0); otherwise the stub gets psi,
	 * parentStub and this type.
	 */
	@NotNull
	@Override
	public TypeScriptTupleTypeStub createStub(@NotNull final TypeScriptTupleType psi, final StubElement parentStub) {
		if(psi == null) {
			reportNull(0);
		}
		final TypeScriptTupleTypeStubImpl typeScriptTupleTypeStub = new TypeScriptTupleTypeStubImpl(psi, parentStub, this);
		if(typeScriptTupleTypeStub == null) {
			reportNull(1);
		}
		return typeScriptTupleTypeStub;
	}

	@Nullable
	@Override
	public PsiElement construct(final ASTNode node) {
		return new TypeScriptTupleTypeImpl(node);
	}

	/**
	 * Loading path: a null stream throws through reportNull(2), else the stub impl is built from
	 * the stream with the given parent.
	 */
	@NotNull
	@Override
	public TypeScriptTupleTypeStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
		if(dataStream == null) {
			reportNull(2);
		}
		final TypeScriptTupleTypeStubImpl typeScriptTupleTypeStub = new TypeScriptTupleTypeStubImpl(dataStream, parentStub, this);
		if(typeScriptTupleTypeStub == null) {
			reportNull(3);
		}
		return typeScriptTupleTypeStub;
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
		// Two entries for return-value codes (class, method), three for argument codes (parameter,
		// class, method).
		final Object[] array = new Object[(n == 1 || n == 3) ? 2 : 3];
		switch(n) {
		case 1:
		case 3: {
			array[0] = "com/intellij/lang/javascript/types/TypeScriptTupleTypeElementType";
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
		// Slot 1 is the method name for codes 1 and 3 but the class name for argument codes,
		// following each message's %s order.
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
			array[1] = "com/intellij/lang/javascript/types/TypeScriptTupleTypeElementType";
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
		// com/intellij/lang/javascript/types/TypeScriptTupleTypeElementType.createStub must not be
		// null".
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
