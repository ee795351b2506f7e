package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSGlobalSymbolIndex;
import com.intellij.lang.javascript.psi.stubs.JSNonGlobalSymbolIndex;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a named element. It keeps the name and whether the element is a symbol; symbols are put
 * into the symbol indexes under their names.
 */
public abstract class JSNamedObjectStubBase<T extends PsiElement> extends JSStubBase<T> {
  /**
   * The only flag of a named stub. Subclasses that add flags must build their structure from this
   * one.
   */
  protected static final BooleanStructureElement IS_SYMBOL_FLAG = new BooleanStructureElement();
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_SYMBOL_FLAG);

  protected final @Nullable StringRef myName;

  /**
   * The element type decides whether the element is a symbol; an element type that is not a
   * JavaScript one makes every element a symbol.
   */
  @SuppressWarnings("unchecked")
  protected JSNamedObjectStubBase(final T psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myName = StringRef.fromString(getName(psi));
    // An element type that is not a JavaScript one is always a symbol. A JavaScript element type
    // decides for each PSI element.
    writeFlag(IS_SYMBOL_FLAG, !(elementType instanceof JSStubElementType) || ((JSStubElementType)elementType).shouldIndexSymbol(psi));
  }

  @Nullable
  private static String getName(@NotNull final PsiElement psi) {
    // JSNamedElementBase is tested first so that its own getName is used. An element that is
    // neither kind has a null name and is never indexed.
    if (psi instanceof JSNamedElementBase) return ((JSNamedElementBase)psi).getName();
    return psi instanceof PsiNamedElement ? ((PsiNamedElement)psi).getName() : null;
  }

  /**
   * A stub built from a bare name, with no PSI, is always a symbol.
   */
  protected JSNamedObjectStubBase(final String name, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
    myName = StringRef.fromString(name);
    writeFlag(IS_SYMBOL_FLAG, true);
  }

  protected JSNamedObjectStubBase(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Only the name follows the base fields. The symbol flag is not read here.
    myName = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myName, dataStream);
  }

  /**
   * The name of the element.
   */
  @Nullable
  public String getName() {
    return StringRef.toString(myName);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public void index(final IndexSink sink) {
    // A nameless element or one that is not a symbol goes into no index. Otherwise it always goes
    // into JSSymbolIndex2, and each of the global and non-global indexes is added as the two hooks
    // say. Both, either or neither may apply.
    final String name = getName();
    if (name == null || !readFlag(IS_SYMBOL_FLAG)) return;
    sink.occurrence(JSSymbolIndex2.KEY, name);
    if (doIndexGlobalSymbol()) sink.occurrence(JSGlobalSymbolIndex.KEY, name);
    if (doIndexNonGlobalSymbol()) sink.occurrence(JSNonGlobalSymbolIndex.KEY, name);
  }

  /**
   * Whether the symbol is visible from everywhere. A plain named element belongs to no namespace,
   * so it is global; elements with a namespace decide from it.
   */
  protected boolean doIndexGlobalSymbol() {
    return true;
  }

  /**
   * Off by default. Subclasses that index non-global symbols override this.
   */
  protected boolean doIndexNonGlobalSymbol() {
    return false;
  }
}
