package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.javascript.psi.ecma6.FlowJSClass;
import com.intellij.lang.javascript.types.FlowJSClassElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A class in a Flow file: an ES6 class whose members may carry Flow type annotations, which take
 * the place of JSDoc types.
 */
public class FlowJSClassImpl extends ES6ClassImpl implements FlowJSClass {
  public FlowJSClassImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * Builds the element from its index stub, so the class can be read without parsing the file.
   */
  public FlowJSClassImpl(@NotNull final ES6ClassStub stub, @NotNull final FlowJSClassElementType elementType) {
    super(stub, elementType);
  }

  /**
   * Flow annotations give the member types here, so JSDoc type tags are not used for this class
   * even when present.
   */
  @Override
  public boolean useTypesFromJSDoc() {
    return false;
  }
}
