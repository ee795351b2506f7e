// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element type whose elements keep a stub: the element type makes the stub from the PSI, the PSI
 * from the stub, writes and reads the stub and tells the indexes what it holds.
 */
public abstract class IStubElementType<StubT extends StubElement, PsiT extends PsiElement> extends IElementType
  implements StubSerializer<StubT> {

  public IStubElementType(@NotNull @NonNls String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  public abstract PsiT createPsi(@NotNull StubT stub);

  @NotNull
  public abstract StubT createStub(@NotNull PsiT psi, StubElement parentStub);

  public boolean shouldCreateStub(ASTNode node) {
    return true;
  }
}
