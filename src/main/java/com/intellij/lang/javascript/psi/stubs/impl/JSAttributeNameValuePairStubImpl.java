/*
 * Holds one name-value pair of an attribute as two strings, so they can be read without the tree.
 * A stub is made either from the element or from a stub stream. serialize writes the strings that
 * the stream constructor reads back. Both constructors fix the element type to the attribute
 * name-value pair type.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeNameValuePairImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeNameValuePairStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a name-value pair of an attribute; it keeps the name and the value without quotes.
 */
public class JSAttributeNameValuePairStubImpl extends JSStubBase<JSAttributeNameValuePair> implements JSAttributeNameValuePairStub {
  @Nullable private final StringRef myName;
  @Nullable private final StringRef myValue;

  public JSAttributeNameValuePairStubImpl(final JSAttributeNameValuePair psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.ATTRIBUTE_NAME_VALUE_PAIR);
    myName = StringRef.fromString(psi.getName());
    myValue = StringRef.fromString(psi.getSimpleValue());
  }

  /**
   * Reads the base data first, then the name and the value in the order serialize wrote them.
   * Changing one order without the other shifts every field.
   */
  public JSAttributeNameValuePairStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.ATTRIBUTE_NAME_VALUE_PAIR);
    myName = dataStream.readName();
    myValue = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myName, dataStream);
    writeString(myValue, dataStream);
  }

  /**
   * The element is built on this stub rather than on a tree node.
   */
  @Override
  public JSAttributeNameValuePair createPsi() {
    return new JSAttributeNameValuePairImpl(this);
  }

  /**
   * Pairs put nothing into the indexes.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getName() {
    return StringRef.toString(myName);
  }

  @Override
  @Nullable
  public String getValue() {
    return StringRef.toString(myValue);
  }
}
