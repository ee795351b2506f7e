/*
 * Describes the TypeScript parameter-list node to the IntelliJ stub framework. createStub builds a
 * stub from a parsed JSParameterList, deserialize rebuilds one from a StubInputStream, and
 * construct produces TypeScriptParameterListImpl PSI for AST nodes of this type. Both stub paths
 * create TypeScriptParameterListStubImpl with parentStub and this element type, so either path
 * yields the same stub class. Null arguments and null results go to reportNull, which always
 * throws.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterListImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptParameterListStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptParameterListElementType extends JSParameterListElementType {

	public TypeScriptParameterListElementType() {
		// The name goes to the JSParameterListElementType constructor; this subclass only swaps in
		// TypeScript stub and PSI classes.
		super("TYPESCRIPT_PARAMETER_LIST");
	}

	/**
	 * A null psi throws through reportNull(0) before any stub is built; parentStub is passed on
	 * unchecked.
	 */
	@NotNull
	@Override
	public JSParameterListStub createStub(@NotNull final JSParameterList psi, final StubElement parentStub) {
		if(psi == null) {
			reportNull(0);
		}
		final TypeScriptParameterListStubImpl typeScriptParameterListStub = new TypeScriptParameterListStubImpl(psi, parentStub, this);
		if(typeScriptParameterListStub == null) {
			reportNull(1);
		}
		return typeScriptParameterListStub;
	}

	/**
	 * Loads the stub from stub storage; a null stream throws through reportNull(2), otherwise the
	 * stub impl is constructed from the stream.
	 */
	@NotNull
	@Override
	public JSParameterListStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
		if(dataStream == null) {
			reportNull(2);
		}
		final TypeScriptParameterListStubImpl typeScriptParameterListStub = new TypeScriptParameterListStubImpl(dataStream, parentStub, this);
		if(typeScriptParameterListStub == null) {
			reportNull(3);
		}
		return typeScriptParameterListStub;
	}

	/**
	 * Each call wraps the given node in a fresh TypeScriptParameterListImpl.
	 */
	@Override
	public PsiElement construct(final ASTNode node) {
		return new TypeScriptParameterListImpl(node);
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
		// Return-value messages have two %s slots (class, method) and argument messages three
		// (parameter, class, method), so the array length follows the code.
		final Object[] array = new Object[(n == 1 || n == 3) ? 2 : 3];
		switch(n) {
		case 1:
		case 3: {
			array[0] = "com/intellij/lang/javascript/types/TypeScriptParameterListElementType";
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
			array[1] = "com/intellij/lang/javascript/types/TypeScriptParameterListElementType";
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
		// Example: code 2 gives "Argument for @NotNull parameter 'dataStream' of
		// com/intellij/lang/javascript/types/TypeScriptParameterListElementType.deserialize must
		// not be null".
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
