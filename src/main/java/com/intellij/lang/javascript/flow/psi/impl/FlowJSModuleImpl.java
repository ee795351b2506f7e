/*
 * Flow module declaration that reuses the TypeScript module element and changes only how its name
 * is computed. Both quoted and bare module names end up in the same quoted form before going
 * through the CommonJS name unifier.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public class FlowJSModuleImpl extends TypeScriptModuleImpl {

  public FlowJSModuleImpl(ASTNode node) {
    super(node);
  }

  public FlowJSModuleImpl(TypeScriptModuleStub stub) {
    super(stub);
  }

  @Override
  protected @Nullable String doGetName() {
    PsiElement element = getNameIdentifier();
    if (element == null) return null;

    String name;
    // A string-literal name such as `"lodash"` already has its quotes, so its text is used as it
    // is.
    if (element instanceof JSLiteralExpression) {
      name = element.getText();
    }
    else {
      // A bare identifier is wrapped, so `declare module foo` yields `"foo"` and matches the
      // literal form.
      name = StringUtil.wrapWithDoubleQuote(element.getText());
    }
    return CommonJSUtil.unifyModuleName(name);
  }
}
