package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the element types of class-like declarations of every dialect; folding and formatting
 * recognize classes by this type.
 */
public abstract class JSClassElementTypeBase<PsiT extends JSClass, StubT extends JSStubElement<PsiT>>
  extends JSStubElementType<StubT, PsiT> {
  /**
   * Each dialect's subclass passes its own debug name; the type parameters tie the stub to its PSI
   * class.
   */
  protected JSClassElementTypeBase(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
