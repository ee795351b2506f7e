package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.Nullable;

/**
 * A member whose name may be computed: [expression].
 */
public interface JSComputedPropertyNameOwner extends JSElement {
  /**
   * May be null when the member has no computed name, so check before use.
   */
  @Nullable
  ES6ComputedName getComputedPropertyName();
}
