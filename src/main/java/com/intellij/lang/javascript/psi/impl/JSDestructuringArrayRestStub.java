/*
 * Defines the stub for an array destructuring rest entry, which adds no fields beyond its base
 * class and turns back into a JSDestructuringArrayRestImpl through createPsi.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class JSDestructuringArrayRestStub extends JSStubBase<JSDestructuringArrayRestElement>
{
	public JSDestructuringArrayRestStub(JSDestructuringArrayRestElement psiElement, StubElement parent)
	{
		super(psiElement, parent, JSStubElementTypes.DESTRUCTURING_ARRAY_REST);
	}

	/**
	 * Deserialisation constructor that reads the base stub data from the stream and passes any
	 * IOException on to the caller.
	 */
	public JSDestructuringArrayRestStub(StubInputStream dataStream, StubElement parentStub) throws IOException
	{
		super(dataStream, parentStub, JSStubElementTypes.DESTRUCTURING_ARRAY_REST);
	}

	@Override
	public JSDestructuringArrayRestElement createPsi()
	{
		return new JSDestructuringArrayRestImpl(this);
	}

	/**
	 * Writes no index entries, so rest entries add nothing to any stub index.
	 */
	public void index(IndexSink sink)
	{
	}
}
