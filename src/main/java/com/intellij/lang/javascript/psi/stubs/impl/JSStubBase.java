package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.index.flags.FlagsStructureElement;
import com.intellij.lang.javascript.index.flags.IntFlagsSerializer;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the JavaScript stubs. Small data (booleans, enums) is packed into one int of flags laid
 * out by {@link #getFlagsStructure()}; the flags are written first and read first, and only when
 * the structure is not empty, so a stub without flags writes nothing of its own.
 */
public abstract class JSStubBase<T extends PsiElement> extends StubBase<T> implements JSStubElement<T> {
  /**
   * All packed flags; stays 0 when the structure is empty.
   */
  private int myFlags;

  protected JSStubBase(final T psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  protected JSStubBase(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType) throws IOException {
    super(parent, elementType);
    // Mirrors serialize: the int is only in the stream when the structure has flags, so reading it
    // otherwise would consume the next field.
    myFlags = getFlagsStructure().size() > 0 ? DataInputOutputUtil.readINT(dataStream) : 0;
  }

  protected JSStubBase(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  /**
   * The layout of the flags; a subclass that adds flags extends its parent's structure, so the
   * parent's flags keep their bits.
   */
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    // No flags by default, so neither the constructor nor serialize touches the stream.
    return FlagsStructure.EMPTY;
  }

  protected final <V> void writeFlag(@NotNull FlagsStructureElement<V> flag, V value) {
    // Changes only the in-memory int; it reaches the stream when serialize runs afterwards.
    myFlags = IntFlagsSerializer.INSTANCE.writeValue(getFlagsStructure(), flag, value, myFlags);
  }

  protected final <V> V readFlag(@NotNull FlagsStructureElement<V> flag) {
    return IntFlagsSerializer.INSTANCE.readValue(getFlagsStructure(), flag, myFlags);
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    // Subclasses call this first and write their own fields after it, in the order their stream
    // constructor reads them.
    if (getFlagsStructure().size() > 0) DataInputOutputUtil.writeINT(dataStream, myFlags);
  }

  /**
   * Writes a possibly absent string the way {@link StubInputStream#readName()} reads it back.
   */
  protected static void writeString(@Nullable StringRef ref, StubOutputStream dataStream) throws IOException {
    dataStream.writeName(StringRef.toString(ref));
  }
}
