/*
 * Records Backbone-style inheritance from calls such as Base.extend({...}). When the callee is a
 * reference named extend whose qualifier is itself a reference, and the only argument is an object
 * literal, the qualifier's name is added as a base type of the namespace that JSSymbolUtil finds
 * for the call.
 */
package com.intellij.lang.javascript.frameworks.backbone;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.psi.PsiQualifiedReference;

import org.jetbrains.annotations.NotNull;

public class BackboneJSIndexingHandler extends FrameworkIndexingHandler {

  @Override
  public void processCallExpression(final JSCallExpression expr, @NotNull JSElementIndexingData outData) {
    JSExpression methodExpression = expr.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression &&
        "extend".equals(((JSReferenceExpression)methodExpression).getReferenceName())) {

      final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();

      // A qualifier that is not a reference, such as a call result in make().extend({}), gives
      // null, and nothing is recorded.
      JSQualifiedName baseClass = qualifier instanceof JSReferenceExpression ?
                                  JSSymbolUtil.getAccurateReferenceName((PsiQualifiedReference)qualifier):
                                  null;

      if (baseClass != null) {
        final JSExpression[] arguments = expr.getArguments();
        // Exactly one object-literal argument is required, so a call like extend({...}, {...})
        // with a second argument is ignored.
        if (arguments.length == 1 && arguments[0] instanceof JSObjectLiteralExpression) {
          final JSNamespace jsNamespace = JSSymbolUtil.findNamespace(expr);
          // A call with no namespace, or one whose namespace has no qualified name, has no subtype
          // to record.
          if (jsNamespace != null && jsNamespace.getQualifiedName() != null) {
            outData.addBaseType(jsNamespace.getQualifiedName().getQualifiedName(), baseClass.getQualifiedName());
          }
        }
      }
    }
  }
}
