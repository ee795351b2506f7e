/*
 * Quick fix that adds a bare import of a TypeScript module augmentation declared in another file,
 * for a reference that resolves into it. getAugmentationModule resolves the reference to the
 * augmenting file, and getQuotedModuleName turns that file into an import path.
 * getImportedModuleName combines both with checks on the target scope, and isAvailable offers the
 * fix only when that path is non-null. invoke repeats the module and path lookups, then asks
 * TypeScriptAddImportExecutor to create the import or use an existing one.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.JSModuleNameInfoImpl;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.typescript.psi.TypeScriptAddImportExecutor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAddAugmentationImportFix extends LocalQuickFixOnPsiElement implements HighPriorityAction {
  /**
   * Used only in the fix text. The family name equals that text, so fixes for different names fall
   * into different families.
   */
  @NotNull
  private final String myName;

  public TypeScriptAddAugmentationImportFix(@NotNull PsiElement context, @NotNull String name) {
    super(context);
    myName = name;
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return getText();
  }

  @Override
  @NotNull
  public String getText() {
    return getFixText(myName);
  }

  @NotNull
  public static String getFixText(String name) {
    return "Import augmentation " + name;
  }

  @Override
  public void invoke(@NotNull final Project project,
                     @NotNull final PsiFile file,
                     @NotNull final PsiElement startElement,
                     @NotNull final PsiElement endElement) {
    // invoke runs the module and path lookups again and does nothing if either yields null. The
    // same-file and existing-import checks of getImportedModuleName are not repeated here.
    final PsiFile augmentationModule = getAugmentationModule(startElement);
    if (augmentationModule == null) return;

    PsiFile placePsiFile = startElement.getContainingFile();
    if (placePsiFile == null) return;

    final String qutedModuleName = getQuotedModuleName(project, startElement, placePsiFile, augmentationModule);
    if (qutedModuleName == null) return;

    TypeScriptAddImportExecutor executor = new TypeScriptAddImportExecutor(augmentationModule.getName(), null, startElement);
    // BARE import type: the statement names only the module path and binds no identifiers.
    executor.createImportOrUseExisting(null, augmentationModule, qutedModuleName, ES6ImportPsiUtil.ImportExportType.BARE);
  }

  @Nullable
  private static String getQuotedModuleName(@NotNull Project project,
                                            @NotNull PsiElement context,
                                            @NotNull PsiFile placePsiFile,
                                            @NotNull PsiFile augmentationModule) {
    final VirtualFile dstFile = augmentationModule.getVirtualFile();
    // When the augmentation file lies inside a node_modules library directory, the path is made
    // relative to the directory used for node module names there, not to the importing file.
    Pair<VirtualFile, VirtualFile> moduleSourceDir = ES6CreateImportUtil.findParentLibraryDirectory(project, dstFile, NodeModuleUtil.NODE_MODULES_ARRAY);
    if (moduleSourceDir != null) {
      VirtualFile moduleDir = moduleSourceDir.first;
      final VirtualFile dirToCalcModuleName = NodeModuleUtil.getDirectoryToCalcModuleNameInNodeModules(moduleDir);
      if (dirToCalcModuleName != null) {
        final String relativeFilePath = VfsUtilCore.findRelativePath(dirToCalcModuleName, dstFile, '/');
        // If no library directory, no name directory or no relative path is found, control falls
        // through to the exact external module name computed from the importing file.
        if (relativeFilePath != null) {
          JSModuleNameInfo info = new JSModuleNameInfoImpl(relativeFilePath, dstFile, context);
          return info.getPath();
        }
      }
    }

    JSModuleNameInfo moduleNameInfo = ES6CreateImportUtil.getExactExternalFileModuleName(placePsiFile, dstFile);
    return moduleNameInfo == null ? null : moduleNameInfo.getPath();
  }

  public boolean isAvailable(@NotNull final Project project,
                             @NotNull final PsiFile file,
                             @NotNull final PsiElement startElement,
                             @NotNull final PsiElement endElement) {
    return getImportedModuleName(startElement) != null;
  }

  /**
   * Returns the quoted module path, or null in several cases: there is no single resolved
   * augmentation, no path can be built, or there is no scope to add into. It is also null when
   * that scope is the augmentation's own file or a matching import already exists.
   */
  public static String getImportedModuleName(@NotNull PsiElement startElement) {
    PsiFile module = getAugmentationModule(startElement);
    if (module == null) return null;

    String qutedModuleName = getQuotedModuleName(startElement.getProject(), startElement, startElement.getContainingFile(), module);
    if (qutedModuleName == null) return null;

    // Finds the scope the import would be added to. A null scope means the fix is not offered.
    PsiElement placeModule = ES6CreateImportUtil.getScopeToAdd(startElement, true);

    if (placeModule == null || module.getContainingFile().equals(placeModule)) return null;

    // An existing ES6 import of the same module and path makes the fix unavailable, so it is not
    // offered twice.
    if (ES6ImportPsiUtil.findExistingES6Import(placeModule, module, qutedModuleName, false) != null) return null;

    return qutedModuleName;
  }

  @Nullable
  public static PsiFile getAugmentationModule(@NotNull PsiElement startElement) {
    if (!(startElement instanceof JSReferenceExpression)) {
      return null;
    }
    Collection<PsiElement> resolveResult = JSResolveResult.toElements(((JSReferenceExpression)startElement).multiResolve(false));
    // Unresolved references and references with several targets are both rejected; only exactly
    // one target is followed.
    if (resolveResult.size() != 1) {
      return null;
    }

    PsiElement externalModule = ES6PsiUtil.findExternalModule(ContainerUtil.getFirstItem(resolveResult));
    // Only an external module that is a TypeScriptModule marked as an augmentation qualifies; any
    // other module yields null.
    if (!(externalModule instanceof TypeScriptModule) || !((TypeScriptModule)externalModule).isAugmentation()) {
      return null;
    }

    // The file holding the augmentation is returned, not the module element itself.
    return externalModule.getContainingFile();
  }
}
