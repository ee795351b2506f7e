// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBuilder;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds a file's stub tree: walks its AST in document order and lets every stub element type that
 * wants a stub for its node create one under the nearest stubbed ancestor.
 */
public class DefaultStubBuilder implements StubBuilder {
  @Override
  public StubElement buildStubTree(@NotNull PsiFile file) {
    return buildStubTreeFor(file.getNode(), createStubForFile(file));
  }

  @Override
  public boolean skipChildProcessingWhenBuildingStubs(@NotNull ASTNode parent, @NotNull ASTNode node) {
    return false;
  }

  @NotNull
  protected StubElement createStubForFile(@NotNull PsiFile file) {
    //noinspection unchecked
    return new PsiFileStubImpl(file);
  }

  @NotNull
  protected final StubElement buildStubTreeFor(@NotNull ASTNode root, @NotNull StubElement parentStub) {
    new StubBuildingWalkingVisitor(this, root, parentStub).buildStubTree();
    return parentStub;
  }

  protected static class StubBuildingWalkingVisitor {
    private final Deque<Object[]> myQueue = new ArrayDeque<>();
    private final DefaultStubBuilder myBuilder;
    private final ASTNode myRoot;
    private final StubElement myRootStub;

    public StubBuildingWalkingVisitor(@NotNull DefaultStubBuilder builder, @NotNull ASTNode root, @NotNull StubElement parentStub) {
      myBuilder = builder;
      myRoot = root;
      myRootStub = parentStub;
    }

    public final void buildStubTree() {
      pushChildren(myRoot, myRootStub, true);
      while (!myQueue.isEmpty()) {
        Object[] next = myQueue.pop();
        visitNode((StubElement)next[0], (ASTNode)next[1], (Boolean)next[2]);
      }
    }

    /**
     * immediateParentStubbed is ignored here, whereas the IDE marks a stub created under a node
     * that made no stub as dangling.
     */
    protected void visitNode(StubElement parentStub, ASTNode node, boolean immediateParentStubbed) {
      StubElement stub = createStub(parentStub, node);
      pushChildren(node, stub != null ? stub : parentStub, stub != null);
    }

    @Nullable
    protected final ASTNode peekNextElement() {
      Object[] next = myQueue.peek();
      return next != null ? (ASTNode)next[1] : null;
    }

    @Nullable
    private static StubElement createStub(StubElement parentStub, ASTNode node) {
      IElementType type = node.getElementType();
      if (type instanceof IStubElementType && ((IStubElementType)type).shouldCreateStub(node)) {
        //noinspection unchecked
        return ((IStubElementType)type).createStub(node.getPsi(), parentStub);
      }
      return null;
    }

    private void pushChildren(ASTNode node, StubElement parentStub, boolean parentStubbed) {
      for (ASTNode child = node.getLastChildNode(); child != null; child = child.getTreePrev()) {
        if (myBuilder.skipChildProcessingWhenBuildingStubs(node, child)) continue;
        myQueue.push(new Object[]{parentStub, child, parentStubbed});
      }
    }
  }
}
