/*
 * Builds quick fixes that add a missing AMD module dependency to the define or require call around
 * an unresolved reference. findFixes runs one of two searches: for a qualified reference it checks
 * the elements the qualifier resolved to that come from an AMD module's return value, and for a
 * bare name it looks for define calls in JS files named after the reference text. Each candidate
 * goes through getFixForElementInFile, which skips predefined library files, settles on a module
 * id, and picks the fix class that suits the wrapping loader call. When a candidate has no
 * explicit module name, clarifyModuleReference and findPossibleModuleBase derive a path for it.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AmdJsModulesSuggester implements JsModulesSuggester {

  /**
   * Describes the reference being fixed: its parent name decides which search findFixes runs, and
   * its context name is passed to every fix.
   */
  @NotNull
  private final ModuleReferenceInfo myModuleReferenceInfo;
  @NotNull private final PsiElement myNode;
  /**
   * The define or require call around the reference; its shape decides which fix class is built.
   */
  @NotNull private final JSAmdUtil.AmdLoaderCall myWrappingAmdLoaderCall;
  /**
   * Predefined library files, computed once in the constructor; candidates inside them yield no
   * fix.
   */
  @NotNull private final Set<VirtualFile> myPredefinedFiles;

  /**
   * Filter for the stub-based child lookup, so that only call expressions are examined as possible
   * define calls.
   */
  private static final TokenSet CALL_EXPRESSIONS_TOKEN_SET = TokenSet.create(JSStubElementTypes.CALL_EXPRESSION);

  public AmdJsModulesSuggester(@NotNull final ModuleReferenceInfo info,
                               @NotNull final PsiElement node,
                               @NotNull final JSAmdUtil.AmdLoaderCall amdLoaderCall) {
    myModuleReferenceInfo = info;
    myNode = node;
    myPredefinedFiles = JsModulesSuggester.getPredefinedLibraries(node);
    myWrappingAmdLoaderCall = amdLoaderCall;
  }

  @Override
  public boolean isResolvedGlobally(@NotNull final ResolveResult result) {
    // True only for a qualified named element without a namespace; any other element, or a null
    // element, gives false.
    if (result.getElement() instanceof JSQualifiedNamedElement && ((JSQualifiedNamedElement)result.getElement()).getNamespace() == null) {
      return true;
    }
    return false;
  }

  @NotNull
  @Override
  public MultiMap<PsiElement, LocalQuickFix> findFixes(@NotNull ResolveResult [] resolveResults) {
    List<LocalQuickFix> firstWordFixes = new ArrayList<LocalQuickFix>();
    // A reference with a parent name searches what the parent resolved to, and a bare name
    // searches files by name.
    if (myModuleReferenceInfo.getParentName() != null) {
      firstWordFixes.addAll(findVariantsForMethods());
    } else {
      firstWordFixes.addAll(findVariantsByName());
    }

    // The linked map keeps the fixes in the order the search produced them, all under the one
    // reference node.
    MultiMap<PsiElement, LocalQuickFix> result = MultiMap.createLinked();
    result.put(myNode, firstWordFixes);
    return result;
  }

  private Collection<LocalQuickFix> findVariantsByName() {
    // Matches file names exactly, in the project and its libraries: reference text "util" finds
    // every "util.js".
    PsiFile[] filesByName = FilenameIndex.getFilesByName(myNode.getProject(), myNode.getText() + ".js", GlobalSearchScope.allScope(myNode.getProject()));
    if (filesByName.length == 0) {
      return ContainerUtil.emptyList();
    }

    Collection<LocalQuickFix> fixes = new ArrayList<LocalQuickFix>();
    for (PsiFile file : filesByName) {

      // Invalid files, and the file holding the reference itself, never become candidates, since a
      // module cannot list itself as a dependency.
      if (!file.isValid() || myNode.getContainingFile().equals(file)) continue;
      if (file instanceof JSFile) {
        PsiElement[] possible = JSStubBasedPsiTreeUtil.getChildrenByType((JSFile)file, CALL_EXPRESSIONS_TOKEN_SET);
        for (PsiElement expression : possible) {
          // Only define calls count, and each one passes its explicit module name, which may be
          // null, so that a path is derived instead.
          if (expression instanceof JSCallExpression && ((JSCallExpression)expression).isDefineCall()) {
            LocalQuickFix fix = getFixForElementInFile(expression, JSAmdPsiUtil.getExplicitModuleName((JSCallExpression)expression), file);
            if (fix != null) {
              fixes.add(fix);
            }
          }
        }
      }
    }

    return fixes;

  }

  private Collection<LocalQuickFix> findVariantsForMethods() {

    // Elements the reference's qualifier resolved to; with none there is nothing to suggest.
    Collection<PsiElement> results = myModuleReferenceInfo.getResolvedParent();
    if (results.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    List<LocalQuickFix> fixes = new ArrayList<LocalQuickFix>();

    for (PsiElement resolvedElement : results) {
      final PsiFile resolveFile = resolvedElement.getContainingFile();

      // Elements declared in the referencing file need no dependency.
      if (resolveFile.equals(myNode.getContainingFile())) {
        continue;
      }

      // The first value says whether the element comes from an AMD module's return value, and the
      // second gives that module's name, which may be null.
      final Pair<Boolean, String> pair = JSAmdUtil.isFromAmdModuleReturn(resolvedElement);
      if (Boolean.TRUE.equals(pair.getFirst())) {
        LocalQuickFix fix = getFixForElementInFile(resolvedElement, pair.getSecond(), resolveFile);
        if (fix != null) {
          fixes.add(fix);
        }
      }
    }

    return fixes;
  }

  /**
   * Returns null for elements in predefined libraries; otherwise returns a fix that uses the
   * explicit module id if given, or else a path derived from the file's location.
   */
  private LocalQuickFix getFixForElementInFile(PsiElement resolvedElement, @Nullable String moduleId, PsiFile resolveFile) {
    if (myPredefinedFiles.contains(resolvedElement.getContainingFile().getVirtualFile())) {
      return null;
    }

    // The fallback starts from the file name without its extension, so "util.js" gives "util",
    // which clarifyModuleReference may then turn into a relative or base-relative path.
    String reference = moduleId != null ? moduleId : clarifyModuleReference(resolvedElement, resolveFile, resolveFile.getVirtualFile().getNameWithoutExtension());

    // The quote style of the inserted module string follows the JavaScript code style setting.
    boolean isSingleQuotes = !JSCodeStyleSettings.getSettings(myNode).USE_DOUBLE_QUOTES;
    // A define call that uses the sugared require parameter and has no modules array gets the
    // inner-require fix, built from that parameter's text; every other call gets the fix that adds
    // to the modules list.
    if (myWrappingAmdLoaderCall.isDefinesModule() && myWrappingAmdLoaderCall.getRequireSugaredParameter() != null && myWrappingAmdLoaderCall.getModulesArray() == null) {
      return new AddInnerRequireAmdModuleToModulesListFix(myWrappingAmdLoaderCall.getRequireSugaredParameter().getText(),
                                                          myWrappingAmdLoaderCall.wrapInPointers(), reference,
                                                          myModuleReferenceInfo.getContextName(), isSingleQuotes);
    } else {
      return new AddRequiredAmdModuleToModulesListFix(myWrappingAmdLoaderCall.wrapInPointers(), reference,
                                                      myModuleReferenceInfo.getContextName(), isSingleQuotes);
    }
  }

  /**
   * Returns "./name" when both files share a directory. Otherwise, if a module base is found, it
   * prefers an alias-corrected path and then the path relative to the base; with no base, or no
   * variant, it returns the given reference unchanged.
   */
  private String clarifyModuleReference(PsiElement resolvedElement, PsiFile resolveFile, String reference) {
    if (Comparing.equal(myNode.getContainingFile().getVirtualFile().getParent(), resolveFile.getVirtualFile().getParent())) {
      reference = "./" + reference;
    } else {
      VirtualFile base = findPossibleModuleBase(resolvedElement, myNode.getContainingFile().getVirtualFile());
      if (base != null) {
        String variant = null;
        String aliasedVariant = JSAmdUtil.correctPathWithAliases(resolvedElement);
        if (aliasedVariant != null) {
          variant = aliasedVariant;
        } else {
          variant = betterRelativeFile(resolveFile.getVirtualFile(), base, '/');

          // A path relative to something above the base is prefixed with the base's name: base
          // "js" and "../lib/x.js" give "js/../lib/x.js".
          if (variant != null && (variant.startsWith("../") || variant.startsWith("./") || variant.startsWith("/"))) {
            variant = base.getName() + "/" + variant;
          }
        }
        // Any variant still carries the target's extension until cutExtension strips it.
        reference = variant != null ? cutExtension(resolveFile.getName(), variant) : reference;
      }
    }
    return reference;
  }

  /**
   * Cuts from the last dot of relative, but only when original has a dot: ("a.js", "lib/a.js")
   * gives "lib/a". A dot at index 0, or no dot at all, leaves it unchanged.
   */
  private static String cutExtension(String original, String relative) {
    if (original.contains(".")) {
      int idx = relative.lastIndexOf('.');
      if (idx > 0) {
        return relative.substring(0, idx);
      }
    }

    return relative;
  }

  /**
   * Uses the element's AMD base directories when there are any. With none, it uses the
   * node_modules directory above the target file if findAncestorNodeModulesDir finds no further
   * node_modules above that one, and otherwise returns nodeFile itself.
   */
  public VirtualFile findPossibleModuleBase(PsiElement resolved, @NotNull VirtualFile nodeFile) {
    VirtualFile file = resolved.getContainingFile().getVirtualFile();
    List<VirtualFile> matches = new ArrayList<VirtualFile>(ContainerUtil.map(JSAmdUtil.getBaseDirectories(resolved), new Function<PsiDirectory, VirtualFile>() {
      @Override
      public VirtualFile fun(PsiDirectory directory) {
        return directory.getVirtualFile();
      }
    }));
    if (matches.size() > 1) {
      Collections.sort(matches, new Comparator<VirtualFile>() {
        @Override
        public int compare(VirtualFile o1, VirtualFile o2) {
          String rel1 = VfsUtilCore.getRelativePath(file, o1);
          String rel2 = VfsUtilCore.getRelativePath(file, o2);

          // A base the file is not under (null relative path) sorts last. Otherwise fewer path
          // segments sort first, so the closest base wins. For example, "a/b.js" (2) beats
          // "x/a/b.js" (3).
          if (rel1 == null) {
            return rel2 == null ? 0 : 1;
          } else if (rel2 == null) {
            return -1;
          } else {
            return Integer.compare(rel1.split("/").length, rel2.split("/").length);
          }
        }
      });

      // After sorting, the first entry is the closest base that contains the file; when no base
      // contains it, all compare equal and the first in the original order is kept.
      return matches.get(0);
    } else if (matches.size() == 1){
      return matches.get(0);
    } else {
      VirtualFile nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(file);
      if (nodeModulesDir != null && NodeModuleSearchUtil.findAncestorNodeModulesDir(nodeModulesDir) == null) return nodeModulesDir;
      return nodeFile;
    }
  }

  @Nullable
  private String betterRelativeFile(@NotNull VirtualFile file, @NotNull VirtualFile ancestor, char separator) {

    String path = VfsUtilCore.getRelativePath(file, ancestor, separator);
    if (path != null) return path;
    else if (ancestor.getParent() != null) {
      String part = betterRelativeFile(file, ancestor.getParent(), separator);
      return part != null ? "../" + part : null;
    }

    return null;
  }
}
