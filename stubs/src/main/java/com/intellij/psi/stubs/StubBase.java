// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A stub that keeps its children in order. Each stub gets the next number of its tree's root, so
 * numbers follow the document order of the stubs.
 */
public abstract class StubBase<T extends PsiElement> extends ObjectStubBase<StubElement> implements StubElement<T> {
  private final IStubElementType myElementType;
  private final List<StubElement> myChildren = new ArrayList<>();
  private int myNextId = 1;
  private volatile T myPsi;

  protected StubBase(@Nullable StubElement parent, IStubElementType elementType) {
    super(parent);
    myElementType = elementType;
    if (parent instanceof StubBase) {
      StubBase<?> parentBase = (StubBase<?>)parent;
      parentBase.myChildren.add(this);
      StubBase<?> root = parentBase;
      while (root.getParentStub() instanceof StubBase) root = (StubBase<?>)root.getParentStub();
      id = root.myNextId++;
    }
  }

  @Override
  public StubElement getParentStub() {
    return myParent;
  }

  @NotNull
  @Override
  public List<StubElement> getChildrenStubs() {
    return myChildren;
  }

  @Nullable
  @Override
  public <P extends PsiElement, S extends StubElement<P>> S findChildStubByType(@NotNull IStubElementType<S, P> elementType) {
    for (StubElement child : myChildren) {
      if (child.getStubType() == elementType) {
        //noinspection unchecked
        return (S)child;
      }
    }
    return null;
  }

  @Override
  public IStubElementType getStubType() {
    return myElementType;
  }

  public void setPsi(@NotNull T psi) {
    myPsi = psi;
  }

  @Override
  public T getPsi() {
    T psi = myPsi;
    if (psi == null && myElementType != null) {
      //noinspection unchecked
      psi = (T)myElementType.createPsi(this);
      myPsi = psi;
    }
    return psi;
  }
}
