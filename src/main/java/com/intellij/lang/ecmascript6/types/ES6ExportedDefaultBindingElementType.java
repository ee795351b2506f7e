/*
 * Stub element type for exported default bindings. Its stub interface is the shared
 * imported/exported default binding stub, parameterized here with ES6ExportedDefaultBinding. Stubs
 * are built from PSI or from a stream, and AST nodes become ES6ExportedDefaultBindingImpl. The
 * element type also opts these bindings out of symbol indexing.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportedDefaultBindingImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedExportedDefaultBindingStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportedDefaultBindingStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExportedDefaultBindingElementType extends JSStubElementType<ES6ImportedExportedDefaultBindingStub<ES6ExportedDefaultBinding>, ES6ExportedDefaultBinding> {
  /**
   * Sets the name this element type is known by.
   */
  public ES6ExportedDefaultBindingElementType() { super("EXPORTED_DEFAULT_BINDING"); }

  @NotNull
  @Override
  public ES6ImportedExportedDefaultBindingStub<ES6ExportedDefaultBinding> createStub(@NotNull ES6ExportedDefaultBinding psi, StubElement parentStub) {
    return new ES6ExportedDefaultBindingStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ImportedExportedDefaultBindingStub<ES6ExportedDefaultBinding> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new ES6ExportedDefaultBindingStubImpl(dataStream, parentStub);
  }

  @Override
  @Nullable
  public PsiElement construct(ASTNode node) {
    return new ES6ExportedDefaultBindingImpl(node);
  }

  /**
   * Returning false keeps exported default bindings out of the symbol index, while createStub and
   * deserialize still build their stubs. The function property type in this package returns true
   * instead.
   */
  @Override
  public boolean shouldIndexSymbol(@NotNull ES6ExportedDefaultBinding psi) {
    return false;
  }
}
