/*
 * Builds stub trees and fills per-file cached data for JavaScript files. For a JSFile whose stub
 * has no cached data yet, it first lets framework indexing handlers process the file. It then
 * walks the AST with a dialect-specific evaluator that gets a start and a finish call per element,
 * and attaches the filled JSFileCachedData to the file stub. Any other file takes the default
 * stub-building path.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.DefaultStubBuilder;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

public class JSFileStubBuilder extends DefaultStubBuilder {
  /**
   * Set to false on core predefined library files before the framework handlers run.
   */
  public static final Key<Boolean> ALLOW_HANDLERS = Key.create("js.stubs.allow.handlers");

  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder");

  public StubElement buildStubTree(@NotNull final PsiFile file) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Building stub for " + file.getViewProvider().getVirtualFile().getCanonicalPath() + ", language: " + file.getLanguage());
    }
    final StubElement parentStub = createStubForFile(file);

    // The evaluator walk runs only when the JSFileStubImpl constructor found no cached data
    // already on the file.
    if(parentStub instanceof JSFileStubImpl && file instanceof JSFile && ((JSFileStubImpl)parentStub).getCachedData() == null) {
      final JSFileCachedData cachedData = new JSFileCachedData();

      if (JSCorePredefinedLibrariesProvider.isLibraryElement(file)) file.putUserData(ALLOW_HANDLERS, false);

      // Handlers run before the walk, so they see the cached data before the evaluator has added
      // anything.
      for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(file)) {
        handler.processFile((JSFile)file, cachedData);
      }
      new StubBuildingWalkingVisitor(this, file.getNode(), parentStub) {
        final JSFileCachedDataEvaluator evaluator = JSDialectSpecificHandlersFactory.forLanguage(file.getLanguage()).newFileCachedDataEvaluator(cachedData);
        @Override
        protected void visitNode(StubElement parentStub, ASTNode node, boolean immediateParentStubbed) {
          final PsiElement psi = node.getPsi();
          evaluator.startElement(psi);
          super.visitNode(parentStub, node, immediateParentStubbed);
          // At a leaf, after finishing the leaf itself, every ancestor whose subtree also ends
          // here is finished. For example, with leaf c under b under a and the next node d under
          // a, c and then b are finished, and the loop stops at a. When there is no next node, no
          // ancestors are finished.
          if (node.getLastChildNode() == null) {
            evaluator.finishElement(psi);
            // we should finish all parent elements which are already finished, from current to next non-null, excluding parent of next
            final ASTNode nextNode = peekNextElement();
            if (nextNode != null) {
              final ASTNode nextNodeParent = nextNode.getTreeParent();
              for (ASTNode n = node.getTreeParent(); n != null && n != nextNodeParent; n = n.getTreeParent()) {
                evaluator.finishElement(n.getPsi());
              }
            }
          }
        }
      }.buildStubTree();

      ((JSFileStubImpl)parentStub).setCachedData(cachedData);
      // The visitor has already built the child stubs, so buildStubTreeFor is skipped on this
      // path.
      return parentStub;
    }
    return buildStubTreeFor(file.getNode(), parentStub);
  }

  @Override
  @NotNull
  protected StubElement createStubForFile(@NotNull final PsiFile file) {
    if(file instanceof JSFile) {
      return new JSFileStubImpl((JSFile)file);
    }
    return super.createStubForFile(file);
  }
}
