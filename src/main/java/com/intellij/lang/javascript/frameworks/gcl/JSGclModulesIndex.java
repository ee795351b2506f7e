/*
 * Stub index that maps a module name to the literal expressions declaring it. JSGclIndexingHandler
 * writes entries under KEY, and JSGclModuleReference reads them when resolving.
 */
package com.intellij.lang.javascript.frameworks.gcl;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

public class JSGclModulesIndex extends StringStubIndexExtension<JSLiteralExpression> {
  public static final StubIndexKey<String, JSLiteralExpression> KEY = StubIndexKey.createIndexKey("js.gcl.modules");

  @NotNull
  @Override
  public StubIndexKey<String, JSLiteralExpression> getKey() {
    return KEY;
  }
}
