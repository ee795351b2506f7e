/*
 * Context element carrying the call item that creates an instance, with a shared INSTANCE that
 * carries none.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSNewExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSApplyInstanceContextElement implements JSApplyContextElement {
  /**
   * The shared instance has a null call item, so both getters return null for it.
   */
  public static final JSApplyInstanceContextElement INSTANCE = new JSApplyInstanceContextElement();
  
  @Nullable
  private final JSCallItem myCallItem;

  private JSApplyInstanceContextElement() {
    myCallItem = null;
  }
  
  public JSApplyInstanceContextElement(@NotNull JSCallItem callItem) {
    myCallItem = callItem;
  }

  @Nullable
  public JSCallItem getCallItem() {
    return myCallItem;
  }

  @Nullable
  public JSNewExpression getNewExpression() {
    // Call items that are not new expressions give null here even though getCallItem returns them.
    return myCallItem instanceof JSNewExpression ? (JSNewExpression)myCallItem : null;
  }
}
