package com.intellij.lang.javascript.frameworks.gcl;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvider;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvidersRegistry;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.psi.stubs.IndexSink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indexes modules declared with "goog.module".
 */
public class JSGclIndexingHandler extends FrameworkIndexingHandler {
  /**
   * Tag put on implicit elements created here, and the filter indexImplicitElement uses to pick
   * them out again.
   */
  public static final String GCL_MODULE_USER_STRING = "gcl";
  private static final String GCL_MODULE_METHOD_NAME = "module";
  private static final String[] INTERESTED_METHOD_NAMES = {GCL_MODULE_METHOD_NAME};

  static {
    JSImplicitElement.ourUserStringsRegistry.registerUserString(GCL_MODULE_USER_STRING);
  }

  @Override
  public boolean indexImplicitElement(@NotNull JSImplicitElementStructure element, @Nullable IndexSink sink) {
    // With no sink there is nowhere to record an occurrence, so the method returns without
    // indexing.
    if (sink == null) {
      return false;
    }

    final String qualifiedName = element.getQualifiedName();
    // Elements without the "gcl" tag or without a qualified name are ignored. An element tagged
    // "gcl" with qualified name a.b is stored under the key a.b.
    if (GCL_MODULE_USER_STRING.equals(element.getUserString()) && qualifiedName != null) {
      sink.occurrence(JSGclModulesIndex.KEY, qualifiedName);
    }
    // Returns false whether or not an occurrence was recorded.
    return false;
  }

  @NotNull
  @Override
  public String[] implicitProviderMethodNames() {
    // Returns the shared static array itself, not a copy.
    return INTERESTED_METHOD_NAMES;
  }

  @Override
  public JSLiteralImplicitElementProvider createLiteralImplicitElementProvider(@NotNull String calledMethodName) {
    // Only calls named "module" get a provider here; every other method name falls through to the
    // base implementation.
    if (GCL_MODULE_METHOD_NAME.equals(calledMethodName)) {
      return new JSLiteralImplicitElementProvider() {

        @Override
        public void fillIndexingData(@NotNull JSLiteralExpression argument,
                                     @NotNull JSCallExpression callExpression,
                                     @NotNull JSElementIndexingData outIndexingData) {
          JSExpression methodExpression = callExpression.getMethodExpression();
          // A match on the name alone would accept any call such as foo.module('x'). This check
          // requires the callee to be exactly goog.module; other callees produce no indexing data.
          if (!JSSymbolUtil.isAccurateReferenceExpressionName(methodExpression, "goog", GCL_MODULE_METHOD_NAME)) {
            return;
          }

          // The implicit element added here carries the "gcl" tag that indexImplicitElement later
          // looks for.
          JSLiteralImplicitElementProvidersRegistry.addClassFromArgument(argument, callExpression, GCL_MODULE_USER_STRING, outIndexingData);
        }
      };
    }
    return super.createLiteralImplicitElementProvider(calledMethodName);
  }
}
