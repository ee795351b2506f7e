/*
 * Provides the shared logic for a soft reference from a string in JavaScript code to a
 * non-relative Node module, both for navigation and for completion. resolve() calls
 * resolveModule(), which asks the subclass's doResolveModule() for raw module info and then swaps
 * its root for the project's preferred copy. The main file of the result is then turned into a
 * PsiFile. getVariants() asks the subclass's getModuleInfos() for candidates around the containing
 * file, sorts them by name and turns each into a lookup element with createLookupElement().
 */
package com.intellij.javascript.nodejs.reference;

import com.google.common.collect.Lists;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.javascript.frameworks.modules.JSModuleReferenceBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NodeFileModulePsiReferenceBase implements PsiReference, JSModuleBaseReference {
  protected final PsiElement myPsiElement;
  protected final String myRequiredModuleName;
  /**
   * Start of the module name inside the element's text; the name's length gives the end of the
   * reference range.
   */
  private final int myOffset;

  public NodeFileModulePsiReferenceBase(@NotNull final PsiElement literalOrModuleReferenceOwner,
                                        @NotNull final String requiredModuleName,
                                        int offset) {
    myPsiElement = literalOrModuleReferenceOwner;
    myRequiredModuleName = requiredModuleName;
    myOffset = offset;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return myPsiElement;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    // For example, offset 1 and name "fs" give the range 1..3, the text just after an opening
    // quote.
    return TextRange.from(myOffset, myRequiredModuleName.length());
  }

  @Override
  public PsiElement resolve() {
    ResolvedModuleInfo resolvedModuleInfo = resolveModule();
    if (resolvedModuleInfo == null) {
      return null;
    }
    final VirtualFile resolvedVirtualFile = resolvedModuleInfo.getModuleMainFile();
    // A main file that is no longer valid resolves to nothing instead of being passed to the PSI
    // manager.
    if (!resolvedVirtualFile.isValid()) return null;
    return myPsiElement.getManager().findFile(resolvedVirtualFile);
  }

  @Nullable
  public final ResolvedModuleInfo resolveModule() {
    ResolvedModuleInfo module = doResolveModule();
    // The canonical swap is applied only to a non-null result, so subclasses return the module as
    // they find it.
    return module != null ? getCanonicalModuleInProject(module) : null;
  }

  @Nullable
  protected abstract ResolvedModuleInfo doResolveModule();

  @NotNull
  private ResolvedModuleInfo getCanonicalModuleInProject(@NotNull ResolvedModuleInfo info) {
    final VirtualFile root = info.getModuleSourceRoot();
    // The project may prefer another copy of the same module root; if not, the info is returned
    // unchanged.
    final VirtualFile canonicalRoot = JSModuleReferenceBase.getCanonicalPreferredFile(myPsiElement.getProject(), root);
    if (!root.equals(canonicalRoot)) {
      String relativePath = VfsUtilCore.getRelativePath(info.getModuleMainFile(), root);
      if (relativePath != null) {
        final VirtualFile canonicalModule = canonicalRoot.findFileByRelativePath(relativePath);
        if (canonicalModule != null) return new ResolvedModuleInfo(canonicalRoot, canonicalModule, info.getType());
      }
    }
    return info;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return myRequiredModuleName;
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newContent) throws IncorrectOperationException {
    return null;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
    return psiElement;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement psiElement) {
    // The comparison goes through a full resolve(), so it follows the canonical swap as well.
    return myPsiElement.getManager().areElementsEquivalent(resolve(), psiElement);
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    VirtualFile requester = getContainingFile();
    CompletionModuleInfo[] modules = getModuleInfos(requester);
    // The array from getModuleInfos() is sorted in place, which gives the completion list
    // alphabetical order by module name.
    Arrays.sort(modules, Comparator.comparing(CompletionModuleInfo::getName));
    List<LookupElement> lookupElements = Lists.newArrayListWithCapacity(modules.length);
    for (CompletionModuleInfo module : modules) {
      final String name = module.getName();
      // Type definition packages in the @types scope are left out of completion.
      if (name.startsWith("@types/")) {
        continue;
      }
      lookupElements.add(createLookupElement(requester, module, getElement().getProject()));
    }
    return lookupElements.toArray(LookupElement.EMPTY_ARRAY);
  }

  @NotNull
  public static LookupElement createLookupElement(@Nullable VirtualFile context, @NotNull CompletionModuleInfo module, @NotNull Project project) {
    Object lookupObject = module.getName();
    // The PSI file or directory is used as the lookup object when found; otherwise the plain
    // module name stands in.
    PsiFileSystemItem fileOrDir = PsiUtilCore.findFileSystemItem(project, module.getVirtualFile());
    if (fileOrDir != null) {
      lookupObject = fileOrDir;
    }
    LookupElementBuilder element = LookupElementBuilder.create(lookupObject, module.getName())
      .withIcon(AllIcons.Nodes.Folder);
    String typeText = null;
    // Core modules get a fixed label, others show their path as presented relative to the context
    // file, and the label stays null when no path is available; the label is shown grayed.
    if (module.getType() == ModuleType.CORE_MODULE) {
      typeText = "Node.js core module";
    }
    else {
      final String presentablePath = module.getPresentablePath(context);
      if (presentablePath != null) {
        typeText = presentablePath;
      }
    }
    element = element.withTypeText(typeText, true);
    return element;
  }

  @NotNull
  protected abstract CompletionModuleInfo[] getModuleInfos(VirtualFile requester);

  @Nullable
  public VirtualFile getContainingFile() {
    final PsiFile psiFile = getElement().getContainingFile();
    if (psiFile != null) {
      // The original file is used so a PSI copy, such as the one made during completion, still
      // maps to the real virtual file.
      VirtualFile vFile = psiFile.getOriginalFile().getVirtualFile();
      if (vFile != null && vFile.isValid()) {
        return vFile;
      }
    }
    return null;
  }

  @NotNull
  public String getRequiredModuleName() {
    return myRequiredModuleName;
  }

  @Override
  public boolean isSoft() {
    // Being soft, an unresolved module name is not reported as an error.
    return true;
  }
}
