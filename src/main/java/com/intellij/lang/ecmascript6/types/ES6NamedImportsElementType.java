/*
 * Stub element type for the braced list of named imports in an ES6 import. Unlike the other import
 * types, it hands itself to the stub implementation both when building from PSI and when reading
 * from a stream. That way each stub carries this element type.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.impl.ES6NamedImportsImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6NamedImportsStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6NamedImportsStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6NamedImportsElementType extends JSStubElementType<ES6NamedImportsStub, ES6NamedImports> {
  public ES6NamedImportsElementType() {
    super("NAMED_IMPORTS");
  }

  @Nullable
  @Override
  public ES6NamedImportsImpl construct(ASTNode node) {
    return new ES6NamedImportsImpl(node);
  }

  @NotNull
  @Override
  public ES6NamedImportsStub createStub(@NotNull final ES6NamedImports psi, final StubElement parentStub) {
    // Passing this gives the stub its element type directly, on both creation paths.
    return new ES6NamedImportsStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public ES6NamedImportsStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // It mirrors createStub, including the element type, so a restored stub matches a freshly
    // built one.
    return new ES6NamedImportsStubImpl(dataStream, parentStub, this);
  }
}
