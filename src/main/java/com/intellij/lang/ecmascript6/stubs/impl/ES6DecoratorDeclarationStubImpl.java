/*
 * Stub of a decorator declaration, stored with the function stub data of JSFunctionStubBaseImpl.
 * The class only binds that storage to ES6DecoratorDeclaration and rebuilds
 * ES6DecoratorDeclarationImpl from it.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.impl.ES6DecoratorDeclarationImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorDeclarationStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionStubBaseImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a decorator declaration ("decorator @name(...) {...}").
 */
public class ES6DecoratorDeclarationStubImpl extends JSFunctionStubBaseImpl<ES6DecoratorDeclaration> implements ES6DecoratorDeclarationStub {
  public ES6DecoratorDeclarationStubImpl(final ES6DecoratorDeclaration psi, final StubElement parent,
                                         @NotNull final JSStubElementType<?, ES6DecoratorDeclaration> elementType) {
    super(psi, parent, elementType);
  }

  public ES6DecoratorDeclarationStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public ES6DecoratorDeclaration createPsi() {
    // Passes the stub's own element type through without a cast. The PSI therefore gets whichever
    // type the stub was created or read with, unlike the class stubs, which cast it.
    return new ES6DecoratorDeclarationImpl(this, getStubType());
  }
}
