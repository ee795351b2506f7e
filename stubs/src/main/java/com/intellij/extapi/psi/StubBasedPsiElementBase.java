// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * An element that may be backed by a stub or by a tree node. No stubs are loaded here: elements
 * always come from parsed trees, so every answer is read from the node.
 */
public class StubBasedPsiElementBase<T extends StubElement> extends ASTDelegatePsiElement {
  private final ASTNode myNode;
  private final T myStub;
  private final IElementType myElementType;

  public StubBasedPsiElementBase(@NotNull T stub, @NotNull IStubElementType nodeType) {
    myStub = stub;
    myElementType = nodeType;
    myNode = null;
  }

  public StubBasedPsiElementBase(@NotNull ASTNode node) {
    myNode = node;
    myStub = null;
    myElementType = node.getElementType();
  }

  @Override
  @NotNull
  public ASTNode getNode() {
    // A stub-only element throws here, while the IDE's class loads the file's tree and returns the
    // node bound to the stub.
    if (myNode == null) throw new IllegalStateException("Stub-only element without a tree: " + getClass());
    return myNode;
  }

  @Nullable
  public T getStub() {
    return myNode == null ? myStub : null;
  }

  @Nullable
  public T getGreenStub() {
    return myStub;
  }

  @NotNull
  public IStubElementType getElementType() {
    return (IStubElementType)myElementType;
  }

  @Override
  public PsiElement getParent() {
    return getParentByTree();
  }

  protected final PsiElement getParentByTree() {
    return super.getParent();
  }

  @Nullable
  public <Psi extends PsiElement> Psi getStubOrPsiChild(@NotNull IStubElementType<? extends StubElement, Psi> elementType) {
    // Children are read from the tree only, never from stubs, so a stub-only element fails in
    // getNode instead of answering from its stub as the IDE's class does.
    ASTNode child = getNode().findChildByType(elementType);
    @SuppressWarnings("unchecked") Psi psi = child == null ? null : (Psi)child.getPsi();
    return psi;
  }

  @NotNull
  public <S extends StubElement, Psi extends PsiElement> Psi[] getStubOrPsiChildren(@NotNull IStubElementType<S, ? extends Psi> elementType,
                                                                                  @NotNull ArrayFactory<? extends Psi> f) {
    return getStubOrPsiChildren(TokenSet.create(elementType), f);
  }

  @NotNull
  public <Psi extends PsiElement> Psi[] getStubOrPsiChildren(@NotNull TokenSet filter, @NotNull ArrayFactory<? extends Psi> f) {
    List<Psi> result = new ArrayList<>();
    for (ASTNode child : getNode().getChildren(filter)) {
      @SuppressWarnings("unchecked") Psi psi = (Psi)child.getPsi();
      result.add(psi);
    }
    Psi[] array = f.create(result.size());
    return result.toArray(array);
  }

  @Nullable
  public <E extends PsiElement> E getStubOrPsiParentOfType(@NotNull Class<E> parentClass) {
    for (PsiElement parent = getParent(); parent != null; parent = parent.getParent()) {
      if (parentClass.isInstance(parent)) return parentClass.cast(parent);
    }
    return null;
  }
}
