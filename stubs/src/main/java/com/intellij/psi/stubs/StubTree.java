// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A stub tree: its root and all of its stubs in document order.
 */
public class StubTree {
  private final PsiFileStub myRoot;
  private final List<StubElement<?>> myPlainList = new ArrayList<>();

  public StubTree(@NotNull PsiFileStub root) {
    myRoot = root;
    collect(root);
  }

  private void collect(@NotNull StubElement<?> stub) {
    myPlainList.add(stub);
    for (StubElement child : stub.getChildrenStubs()) {
      collect(child);
    }
  }

  @NotNull
  public List<StubElement<?>> getPlainList() {
    return myPlainList;
  }
}
