// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class StubTreeBuilder {
  private StubTreeBuilder() {
  }

  /**
   * The files of the view provider whose element type builds stubs, with that element type.
   */
  @NotNull
  public static List<Pair<IStubFileElementType, PsiFile>> getStubbedRoots(@NotNull FileViewProvider viewProvider) {
    List<Pair<IStubFileElementType, PsiFile>> roots = new ArrayList<>();
    for (PsiFile file : viewProvider.getAllFiles()) {
      ASTNode node = file.getNode();
      IElementType type = node != null ? node.getElementType() : null;
      if (type instanceof IStubFileElementType) {
        roots.add(Pair.create((IStubFileElementType)type, file));
      }
    }
    // Unsorted here; the host puts the stub-binding root first.
    return roots;
  }
}
