package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSIndexingDataHolder;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.openapi.util.Key;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the elements that contribute implicit elements, typedefs and base types to the indexes.
 * The data is read back from the stub when there is one, and computed once per version of the
 * element otherwise.
 */
public abstract class JSImplicitElementProviderImpl<T extends JSImplicitElementProviderStub<?>> extends JSStubElementImpl<T>
  implements JSIndexingDataHolder {
  /**
   * Key of the per-element cache used when there is no stub.
   */
  private static final Key<CachedValue<JSElementIndexingData>> INDEXING_DATA_KEY = Key.create("js.indexing.data");

  protected JSImplicitElementProviderImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * The stub arrives as a raw type and is cast to T unchecked.
   */
  @SuppressWarnings("unchecked")
  protected JSImplicitElementProviderImpl(@NotNull final JSImplicitElementProviderStub stub, @NotNull final IStubElementType elementType) {
    super((T)stub, elementType);
  }

  @Override
  @Nullable
  public JSElementIndexingData getIndexingData() {
    return getIndexingData(this);
  }

  /**
   * The indexing data of the element: rebuilt from the stored structure when the element has a
   * stub, computed from the tree otherwise.
   */
  @Nullable
  public static JSElementIndexingData getIndexingData(@NotNull final JSIndexingDataHolder element) {
    if (element instanceof StubBasedPsiElementBase) {
      // A present stub answers without loading the tree.
      final StubElement<?> stub = ((StubBasedPsiElementBase<?>)element).getGreenStub();
      if (stub != null) {
        // A stub of another kind, or one without a structure, gives null; the tree is not
        // consulted then.
        final JSElementIndexingDataStructure structure =
          stub instanceof JSImplicitElementProviderStub ? ((JSImplicitElementProviderStub<?>)stub).getIndexingDataStructure() : null;
        // A new wrapper is built on each call; it is not cached.
        return structure != null ? new JSElementIndexingDataImpl(structure, element) : null;
      }
    }
    // Computed from the tree once per change of the element.
    return CachedValuesManager.getManager(element.getProject()).getCachedValue(
      element, INDEXING_DATA_KEY, () -> CachedValueProvider.Result.create(element.calculateIndexingData(), element), false);
  }
}
