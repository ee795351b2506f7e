/*
 * Describes the TypeScript string-literal type node to the stub framework. createStub turns a
 * TypeScriptStringLiteralType into a TypeScriptStringLiteralTypeStubImpl, deserialize rebuilds
 * that class from a StubInputStream, and construct wraps AST nodes in
 * TypeScriptStringLiteralTypeImpl. Both stub methods are declared to return the generic
 * TypeScriptLiteralTypeStub parameterised with the string-literal PSI type, so callers see the
 * literal-stub interface, not the impl. Null arguments and results go to reportNull, which always
 * throws.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptStringLiteralTypeStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub type parameter is TypeScriptLiteralTypeStub<TypeScriptStringLiteralType> rather than a
 * dedicated string-literal stub interface.
 */
public class TypeScriptStringLiteralTypeElementType extends TypeScriptTypeElementType<TypeScriptLiteralTypeStub<TypeScriptStringLiteralType>, TypeScriptStringLiteralType> {

	public TypeScriptStringLiteralTypeElementType() {
		// The name goes to the TypeScriptTypeElementType superclass.
		super("STRING_LITERAL_TYPE");
	}

	/**
	 * A null psi throws through reportNull(0); otherwise the impl receives psi, parentStub and
	 * this element type.
	 */
	@NotNull
	@Override
	public TypeScriptLiteralTypeStub<TypeScriptStringLiteralType> createStub(@NotNull final TypeScriptStringLiteralType psi, final StubElement parentStub) {
		if(psi == null) {
			reportNull(0);
		}
		final TypeScriptStringLiteralTypeStubImpl typeScriptStringLiteralTypeStub = new TypeScriptStringLiteralTypeStubImpl(psi, parentStub, this);
		if(typeScriptStringLiteralTypeStub == null) {
			reportNull(1);
		}
		return typeScriptStringLiteralTypeStub;
	}

	/**
	 * The loading counterpart of createStub: a null stream throws through reportNull(2), else the
	 * impl is constructed from the stream with the same parent and type.
	 */
	@NotNull
	@Override
	public TypeScriptLiteralTypeStub<TypeScriptStringLiteralType> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
		if(dataStream == null) {
			reportNull(2);
		}
		final TypeScriptStringLiteralTypeStubImpl typeScriptStringLiteralTypeStub = new TypeScriptStringLiteralTypeStubImpl(dataStream, parentStub, this);
		if(typeScriptStringLiteralTypeStub == null) {
			reportNull(3);
		}
		return typeScriptStringLiteralTypeStub;
	}

	/**
	 * Always returns a new TypeScriptStringLiteralTypeImpl for the node, typed as the
	 * string-literal PSI interface.
	 */
	@Nullable
	@Override
	public TypeScriptStringLiteralType construct(final ASTNode node) {
		return new TypeScriptStringLiteralTypeImpl(node);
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
		// Return-value messages take class and method; argument messages take parameter, class and
		// method, hence 2 or 3 slots.
		final Object[] array = new Object[(n == 1 || n == 3) ? 2 : 3];
		switch(n) {
		case 1:
		case 3: {
			array[0] = "com/intellij/lang/javascript/types/TypeScriptStringLiteralTypeElementType";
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
			array[1] = "com/intellij/lang/javascript/types/TypeScriptStringLiteralTypeElementType";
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
		// Codes 1 and 3 throw IllegalStateException; codes 0 and 2 throw IllegalArgumentException.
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
