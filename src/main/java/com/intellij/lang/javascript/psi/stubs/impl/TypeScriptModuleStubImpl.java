package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleIndex;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a module or namespace declaration. Besides the qualified-object data it keeps whether
 * the module is internal (a namespace) and whether it augments another module; ambient external
 * modules are put into the index of external modules by kind.
 */
public class TypeScriptModuleStubImpl extends JSQualifiedObjectStubBase<TypeScriptModule> implements TypeScriptModuleStub {
  private static final BooleanStructureElement IS_INTERNAL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_AUGMENTATION_FLAG = new BooleanStructureElement();
  /**
   * Appends the internal and augmentation flags after the JSQualifiedObjectStubBase flags, which
   * keep their positions. Reordering them changes how stored modules are read.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE, IS_INTERNAL_FLAG, IS_AUGMENTATION_FLAG);

  public TypeScriptModuleStubImpl(final TypeScriptModule psi, final StubElement parent, @NotNull final JSStubElementType<?, TypeScriptModule> elementType) {
    super(psi, parent, elementType);
    // Both flags are taken from the PSI once; the stream constructor reads nothing extra, since
    // they come back with the base data.
    writeFlag(IS_INTERNAL_FLAG, psi.isInternal());
    writeFlag(IS_AUGMENTATION_FLAG, psi.isAugmentation());
  }

  public TypeScriptModuleStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public TypeScriptModule createPsi() {
    return new TypeScriptModuleImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    // Base entries are added for every module, namespaces included, before the checks below.
    super.index(sink);
    // Namespaces never go into the external-module index, and neither does a module without a
    // name.
    if (isInternal()) return;
    final String name = getName();
    if (name == null) return;
    // "reg" for a plain module name, "pat" for a wildcard pattern such as "*.css", "aug" for an
    // augmentation of a module declared elsewhere.
    final String kind = isAugmentation() ? "aug" : name.indexOf('*') >= 0 ? "pat" : "reg";
    // The key is the kind, not the module name, so one lookup by kind yields every module of that
    // kind. An augmentation counts as "aug" even when its name has a wildcard.
    sink.occurrence(TypeScriptExternalModuleIndex.KEY, kind);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // Only modules that are direct members of a top-level container get a qualified-name entry.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    // Only modules from the global namespace go into the global qualified-name index.
    return StubTreeUtil.isFromGlobalNamespace(this);
  }

  @Override
  public boolean isInternal() {
    return readFlag(IS_INTERNAL_FLAG);
  }

  @Override
  public boolean isAugmentation() {
    return readFlag(IS_AUGMENTATION_FLAG);
  }
}
