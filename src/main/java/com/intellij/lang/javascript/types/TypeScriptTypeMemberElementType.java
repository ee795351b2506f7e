package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the element types of members of object types and interfaces: property, index, call and
 * method signatures.
 */
public abstract class TypeScriptTypeMemberElementType<StubT extends JSStubElement<PsiT>, PsiT extends JSElement>
  extends JSStubElementType<StubT, PsiT> {
  /**
   * Each member kind passes its own debug name; the type parameters tie the stub to its PSI class.
   */
  protected TypeScriptTypeMemberElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
