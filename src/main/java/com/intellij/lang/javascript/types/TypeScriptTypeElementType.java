package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the element types of TypeScript (and Flow) type expressions, which are kept in stubs so
 * that declared types can be read without parsing.
 */
public abstract class TypeScriptTypeElementType<StubT extends JSStubElement<PsiT>, PsiT extends JSElement>
  extends JSStubElementType<StubT, PsiT> {
  /**
   * Each subclass passes its own debug name; the type parameters tie the stub to its PSI class.
   */
  protected TypeScriptTypeElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
