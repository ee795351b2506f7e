/*
 * Resolves a required module name that is not a file path by asking the project's
 * NodeModuleManager, and offers completion variants from the modules that manager finds visible
 * from a requesting file. Both methods get the manager from the project of myPsiElement, so the
 * element must belong to an open project.
 */
package com.intellij.javascript.nodejs.reference;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NonFileModulePsiReference extends NodeFileModulePsiReferenceBase {

  public NonFileModulePsiReference(@NotNull PsiElement literalOrLiteralOwner,
                                   @NotNull String requiredModuleName,
                                   int offset) {
    super(literalOrLiteralOwner, requiredModuleName, offset);
  }

  @Override
  @Nullable
  protected ResolvedModuleInfo doResolveModule() {
    final NodeModuleManager nodeModuleManager = NodeModuleManager.getInstance(myPsiElement.getProject());
    final VirtualFile requestor = getContainingFile();
    return nodeModuleManager.resolveModule(myRequiredModuleName, requestor);
  }

  @Override
  @NotNull
  protected CompletionModuleInfo[] getModuleInfos(VirtualFile requestor) {
    final NodeModuleManager moduleManager = NodeModuleManager.getInstance(myPsiElement.getProject());
    final Collection<CompletionModuleInfo> variants = moduleManager.collectVisibleNodeModules(requestor);
    // toArray with a pre-sized array fills that array; an empty collection gives an empty array,
    // which keeps the @NotNull contract.
    return variants.toArray(new CompletionModuleInfo[variants.size()]);
  }

}
