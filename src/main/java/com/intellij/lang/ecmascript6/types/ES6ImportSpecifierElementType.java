/*
 * Stub element type for a single ES6 import specifier. Through the platform it links the
 * specifier's AST node, its PSI wrapper and its stub. The stub can be built from the PSI element
 * or restored from a stream.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ImportSpecifierStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportSpecifierElementType extends JSStubElementType<ES6ImportSpecifierStub, ES6ImportSpecifier> {
  public ES6ImportSpecifierElementType() {
    super("IMPORT_SPECIFIER");
  }

  @NotNull
  @Override
  public ES6ImportSpecifierStub createStub(@NotNull final ES6ImportSpecifier psi, final StubElement parentStub) {
    // Snapshots the specifier under its parent stub so it can be found without reparsing the file.
    return new ES6ImportSpecifierStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ImportSpecifierStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Restores the specifier stub from the stream, so reads must line up with how it was stored.
    return new ES6ImportSpecifierStubImpl(dataStream, parentStub);
  }

  @Nullable
  @Override
  public ES6ImportSpecifier construct(ASTNode node) {
    return new ES6ImportSpecifierImpl(node);
  }
}
