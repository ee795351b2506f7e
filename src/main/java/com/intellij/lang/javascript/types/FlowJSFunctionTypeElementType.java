/*
 * Element type named "FLOW_FUNCTION_TYPE" for Flow function type annotations. Unlike the other
 * Flow element types, it has no dedicated stub class. Instead, createStub and deserialize each
 * build an anonymous JSFunctionStubBaseImpl subclass whose only change is createPsi, so a stub
 * restored from the stream can still produce FlowJSFunctionTypeImpl PSI bound to this element
 * type. shouldCreateStub decides which nodes get a stub at all.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.JSFunctionElementTypeBase;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunctionType;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionStubBaseImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSFunctionTypeElementType 
                    extends JSFunctionElementTypeBase<JSFunctionStubBase<FlowJSFunctionType>, FlowJSFunctionType> {

  public FlowJSFunctionTypeElementType() {
    super("FLOW_FUNCTION_TYPE");
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    return new FlowJSFunctionTypeImpl(node);
  }

  @NotNull
  @Override
  public JSFunctionStubBase<FlowJSFunctionType> createStub(@NotNull FlowJSFunctionType psi, StubElement parentStub) {
    JSFunctionStubBase<FlowJSFunctionType> stub = new JSFunctionStubBaseImpl<FlowJSFunctionType>(psi, parentStub, this) {
      @Override
      public FlowJSFunctionType createPsi() {
        // The qualified this refers to the enclosing element type, because a bare this here would
        // be the anonymous stub itself.
        return new FlowJSFunctionTypeImpl(this, FlowJSFunctionTypeElementType.this);
      }
    };
    return stub;
  }

  @NotNull
  @Override
  public JSFunctionStubBase<FlowJSFunctionType> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub)
    throws IOException {
    JSFunctionStubBase<FlowJSFunctionType> stub =
      new JSFunctionStubBaseImpl<FlowJSFunctionType>(dataStream, parentStub, this) {
        @Override
        public FlowJSFunctionType createPsi() {
          // Same override as in createStub. Both copies must stay in sync, or stubs built from PSI
          // and stubs read from the stream would produce different PSI.
          return new FlowJSFunctionTypeImpl(this, FlowJSFunctionTypeElementType.this);
        }
      };
    return stub;
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // Returns whatever StubTreeUtil's parent-based check decides, so a function type node gets a
    // stub only where that check allows it.
    return StubTreeUtil.checkParentStubShouldCreate(node);
  }
}
