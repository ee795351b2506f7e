package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSDefinitionExpression;

/**
 * Stub of the left side of an assignment that defines a symbol.
 */
public interface JSDefinitionExpressionStub extends JSQualifiedStub<JSDefinitionExpression>, JSTypeOwnerStub<JSDefinitionExpression>,
                                                    JSImplicitElementProviderStub<JSDefinitionExpression> {
  boolean isDeclaration();

  boolean keepsInitializerStub();
}
