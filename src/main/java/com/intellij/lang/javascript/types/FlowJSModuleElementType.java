/*
 * Supplies a module element type that keeps the TypeScript module stub interface but plugs in Flow
 * implementations. It uses FlowJSModuleImpl for PSI and FlowJSModuleStubImpl for stubs, which are
 * built from PSI or read from a stub stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.flow.FlowJSModuleStubImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSModuleImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSModuleElementType extends TypeScriptModuleElementType {

  public FlowJSModuleElementType() {
    super("FLOW_MODULE");
  }

  @NotNull
  @Override
  public TypeScriptModuleStub createStub(@NotNull TypeScriptModule psi, StubElement parentStub) {
    // Unlike the other element types here, this stub constructor takes no element type argument.
    // createStub accepts any TypeScriptModule, not only Flow modules.
    return new FlowJSModuleStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new FlowJSModuleImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptModuleStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new FlowJSModuleStubImpl(dataStream, parentStub);
  }

}
