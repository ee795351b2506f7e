// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;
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

  /**
   * The PSI of the nearest ancestor stub that is of the given class.
   */
  @Nullable
  @Override
  public <E extends PsiElement> E getParentStubOfType(@NotNull Class<E> parentClass) {
    for (StubElement parent = getParentStub(); parent != null; parent = parent.getParentStub()) {
      Object psi = parent.getPsi();
      if (parentClass.isInstance(psi)) return parentClass.cast(psi);
    }
    return null;
  }

  @NotNull
  @Override
  public <E extends PsiElement> E[] getChildrenByType(@NotNull IElementType elementType, @NotNull ArrayFactory<? extends E> f) {
    return getChildrenByType(TokenSet.create(elementType), f);
  }

  /**
   * The PSI of the child stubs whose element type is in the set.
   */
  @NotNull
  @Override
  public <E extends PsiElement> E[] getChildrenByType(@NotNull TokenSet filter, @NotNull ArrayFactory<? extends E> f) {
    List<E> result = new ArrayList<>();
    for (StubElement child : myChildren) {
      if (filter.contains(child.getStubType())) {
        //noinspection unchecked
        result.add((E)child.getPsi());
      }
    }
    E[] array = f.create(result.size());
    return result.toArray(array);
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
