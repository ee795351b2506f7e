package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;

import org.jetbrains.annotations.Nullable;

/**
 * An export of a value: export default or export =.
 */
public interface JSExportAssignment extends JSSourceElement {
  /**
   * The exported expression, or null when there is none.
   */
  @Nullable
  JSExpression getExpression();

  /**
   * The exported element, read from the stub if there is one.
   */
  @Nullable
  JSElement getStubSafeElement();

  /**
   * The text of the reference that is exported, if a reference is exported.
   */
  @Nullable
  String getInitializerReference();
}
