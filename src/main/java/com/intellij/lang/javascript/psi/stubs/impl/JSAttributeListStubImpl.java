package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.EnumSetStructureElement;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of an attribute list: the access type, the modifiers, the namespace text (and its resolved
 * value when it was known while indexing) and whether a conditional compile variable is present.
 * The access type, modifiers and the conditional compile mark are packed into the flags.
 */
public class JSAttributeListStubImpl extends JSStubBase<JSAttributeList> implements JSAttributeListStub {
  /**
   * Stored instead of a resolved namespace that could not be computed while indexing.
   */
  static final String UNRESOLVED_NAMESPACE = "-\"-";

  private static final EnumStructureElement<JSAttributeList.AccessType> ACCESS_TYPE_FLAG =
    new EnumStructureElement<>(JSAttributeList.AccessType.class);
  private static final EnumSetStructureElement<JSAttributeList.ModifierType> MODIFIERS_FLAG =
    new EnumSetStructureElement<>(JSAttributeList.ModifierType.class);
  private static final BooleanStructureElement HAS_CONDITIONAL_COMPILER_VARIABLE_FLAG = new BooleanStructureElement();
  /**
   * The order of elements here fixes the bit layout of the flags; reordering, inserting or
   * removing one changes the meaning of every stored stub.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(ACCESS_TYPE_FLAG, MODIFIERS_FLAG, HAS_CONDITIONAL_COMPILER_VARIABLE_FLAG);

  @Nullable private final StringRef myNamespace;
  @Nullable private final StringRef myResolvedNamespace;

  /**
   * Built while indexing: the resolved namespace is the placeholder whenever a namespace exists,
   * and null when there is none.
   */
  public JSAttributeListStubImpl(final JSAttributeList psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myNamespace = StringRef.fromString(psi.getNamespace());
    // Resolving a namespace needs the indexes, which are not available while they are built.
    myResolvedNamespace = StringRef.fromString(myNamespace != null ? UNRESOLVED_NAMESPACE : null);
    writeFlag(ACCESS_TYPE_FLAG, psi.getAccessType());
    final EnumSet<JSAttributeList.ModifierType> modifiers = EnumSet.noneOf(JSAttributeList.ModifierType.class);
    // Every modifier is asked for, so the set holds exactly the modifiers the element has; an
    // element with none stores an empty set.
    for (JSAttributeList.ModifierType modifier : JSAttributeList.ModifierType.values()) {
      if (psi.hasModifier(modifier)) modifiers.add(modifier);
    }
    writeFlag(MODIFIERS_FLAG, modifiers);
    writeFlag(HAS_CONDITIONAL_COMPILER_VARIABLE_FLAG, psi.getConditionalCompileVariableReference() != null);
  }

  /**
   * Reads the namespace, then the resolved namespace, after the base data; this must stay the
   * order serialize writes.
   */
  public JSAttributeListStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    myNamespace = dataStream.readName();
    myResolvedNamespace = dataStream.readName();
  }

  /**
   * A stub made from known values rather than from the tree, e.g. for a declaration that a
   * framework adds.
   */
  public JSAttributeListStubImpl(final StubElement parent,
                                 @Nullable final String namespace,
                                 @Nullable final String resolvedNamespace,
                                 @NotNull final JSAttributeList.AccessType accessType,
                                 @NotNull final IStubElementType elementType,
                                 final JSAttributeList.ModifierType... modifiers) {
    // Here the conditional compile flag is always false.
    super(parent, elementType);
    // Values are stored as given; no placeholder replaces a resolved namespace that is null.
    myNamespace = StringRef.fromString(namespace);
    myResolvedNamespace = StringRef.fromString(resolvedNamespace);
    writeFlag(ACCESS_TYPE_FLAG, accessType);
    final EnumSet<JSAttributeList.ModifierType> modifierSet = EnumSet.noneOf(JSAttributeList.ModifierType.class);
    Collections.addAll(modifierSet, modifiers);
    writeFlag(MODIFIERS_FLAG, modifierSet);
    writeFlag(HAS_CONDITIONAL_COMPILER_VARIABLE_FLAG, false);
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    // Base data first, then the two strings; the stream constructor depends on this order.
    super.serialize(dataStream);
    writeString(myNamespace, dataStream);
    writeString(myResolvedNamespace, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public JSAttributeList createPsi() {
    return new JSAttributeListImpl(this, getStubType());
  }

  /**
   * Attribute lists add nothing to the indexes; the declarations they belong to are indexed.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getNamespace() {
    return StringRef.toString(myNamespace);
  }

  @Override
  @Nullable
  public String getResolvedNamespace() {
    // When the namespace could not be resolved while indexing, this returns UNRESOLVED_NAMESPACE
    // rather than null; compare with it before using the value.
    return StringRef.toString(myResolvedNamespace);
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    return readFlag(ACCESS_TYPE_FLAG);
  }

  @Override
  public boolean hasModifier(@NotNull final JSAttributeList.ModifierType modifier) {
    return readFlag(MODIFIERS_FLAG).contains(modifier);
  }

  @Override
  public boolean hasConditionalCompilerVariable() {
    return readFlag(HAS_CONDITIONAL_COMPILER_VARIABLE_FLAG);
  }
}
