/*
 * Stubs for union and intersection types, sharing one class. A single flag in the base's flags
 * tells the two apart, and the members are child stubs. The flag is set from psi when the stub is
 * built, isUnion reads it back on either path, and nothing is indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptUnionOrIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptUnionOrIntersectionTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a union or an intersection type; the flag tells which one it is.
 */
public class TypeScriptUnionOrIntersectionTypeStubImpl extends JSStubBase<TypeScriptUnionOrIntersectionType>
  implements TypeScriptUnionOrIntersectionTypeStub {
  /**
   * The only state this class adds: set for a union, clear for an intersection.
   */
  private static final BooleanStructureElement IS_UNION_FLAG = new BooleanStructureElement();
  /**
   * The layout holds IS_UNION_FLAG alone. getFlagsStructure returns it, so the base's readFlag and
   * writeFlag use it.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_UNION_FLAG);

  public TypeScriptUnionOrIntersectionTypeStubImpl(final TypeScriptUnionOrIntersectionType psi,
                                                   final StubElement parent,
                                                   @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    // Written after the base constructor, from psi.isUnionType().
    writeFlag(IS_UNION_FLAG, psi.isUnionType());
  }

  public TypeScriptUnionOrIntersectionTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    // Reads nothing itself; isUnion on a loaded stub depends on the flags the base keeps.
    super(dataStream, parent, elementType);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public TypeScriptUnionOrIntersectionType createPsi() {
    return new TypeScriptUnionOrIntersectionTypeImpl(this, getStubType());
  }

  /**
   * Empty, so these types add no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  public boolean isUnion() {
    // True for a union and false for an intersection, as psi.isUnionType() reported when the stub
    // was built.
    return readFlag(IS_UNION_FLAG);
  }
}
