/*
 * Rebuilds an ES6 import declaration from new text by parsing it as a JavaScript source element in
 * the context of the existing declaration and returning the result typed as ES6ImportDeclaration.
 */
package com.intellij.lang.ecmascript6.psi.manipulators;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.manipulators.JSAbstractElementManipulator;

public class ES6ImportDeclarationManipulator extends JSAbstractElementManipulator<ES6ImportDeclaration> {
  @Override
  protected ES6ImportDeclaration createTree(String newText, ES6ImportDeclaration context) {
    return JSPsiElementFactory.createJSSourceElement(newText, context, ES6ImportDeclaration.class);
  }
}
