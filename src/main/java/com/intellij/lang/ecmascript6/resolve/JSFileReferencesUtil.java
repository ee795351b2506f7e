/*
 * Resolves module reference text from ES6 imports, TypeScript module declarations and CommonJS
 * exports to PSI elements, and builds file references for import/export clause strings. Resolution
 * goes either through a per-project JSFileReferenceCache or through getMostPriorityModules, which
 * asks module reference contributors or references for candidates and keeps only those with the
 * highest weight. Each candidate is normalised by getModuleForPsiElement, so a directory becomes
 * its index file and other elements pass through framework indexing handlers. In TypeScript
 * contexts, candidates are then filtered by tsconfig accessibility. The swappable INSTANCE carries
 * the clause-reference computation, and the remaining static helpers handle package names,
 * relative paths and case sensitivity.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileReferencesUtil {
  /**
   * Volatile so that a replacement installed by setInstance is visible to threads that later call
   * calcImportExportFromClauseReferences.
   */
  static volatile JSFileReferencesUtil INSTANCE = new JSFileReferencesUtil();

  /**
   * Replaces the object whose calcImportExportFromClauseReferencesImpl handles every later
   * calcImportExportFromClauseReferences call.
   */
  public static void setInstance(@NotNull JSFileReferencesUtil util) {
    INSTANCE = util;
  }

  @NotNull
  public static Collection<PsiElement> resolveModuleReferences(@NotNull PsiElement referenceOwner) {
    return JSFileReferenceCache.getInstance(referenceOwner.getProject()).resolveModuleReferences(referenceOwner);
  }

  @NotNull
  public static Collection<PsiElement> resolveModuleReference(@Nullable PsiElement scope, @NotNull String refText) {
    // The project, and therefore the cache, comes from the scope, so a null scope short-circuits
    // to an empty list.
    if (scope == null) {
      return Collections.emptyList();
    }
    return JSFileReferenceCache.getInstance(scope.getProject()).resolveModuleReference(scope, refText);
  }

  @Nullable
  public static String getReferenceModuleText(@NotNull PsiElement element) {
    if (element instanceof JSLiteralExpression) {
      // Literal text is returned as written, surrounding quotes included.
      return element.getText();
    }
    if (element instanceof ES6FromClause) {
      return ((ES6FromClause)element).getReferenceText();
    }
    if (element instanceof TypeScriptExternalModuleReference) {
      return ((TypeScriptExternalModuleReference)element).getReferenceText();
    }
    else if (element instanceof TypeScriptModule) {
      return ((TypeScriptModule)element).getExternalModuleText();
    }
    else if (element instanceof JSFile) {
      // A file yields text only when its exports alias type is a require-call type; any other
      // file, or any other element kind, gives null.
      JSType type = ((JSFile)element).getExportsInnerAlias();

      if (type instanceof JSRequireCallExpressionType) {
        return ((JSRequireCallExpressionType)type).getReferencedModule();
      }
    }
    return null;
  }

  public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement host,
                                                                      int offset, @NotNull String text,
                                                                      @Nullable PsiReferenceProvider provider) {
    // The quotes are stripped before the contributor builds references; offset tells it where the
    // value starts inside host.
    return JSModuleReferenceContributor.getReferences(JSStringUtil.unquoteStringLiteralValue(text), host, offset, provider, false);
  }

  public static boolean isLibraryElement(@NotNull final PsiElement context) {
    // The file index cannot be queried reliably in dumb mode, so false is returned instead of
    // consulting it.
    if (DumbService.isDumb(context.getProject())) {
      return false;
    }

    final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(context.getProject()).getFileIndex();
    final VirtualFile vFile = PsiUtilCore.getVirtualFile(context);
    return vFile != null && projectFileIndex.isInLibrary(vFile);
  }

  @NotNull
  protected Collection<PsiElement> calculateMainModules(@NotNull PsiElement context, @NotNull String unquotedString) {
    return getMostPriorityModules(context, unquotedString, false);
  }

  @NotNull
  public static Collection<PsiElement> getMostPriorityModules(@NotNull PsiElement context, @NotNull PsiReference[] references) {
    // Results gathered so far at maxWeight; a strictly heavier valid result replaces them, and an
    // equal weight adds to them.
    Set<PsiElement> results = new THashSet<>();
    int maxWeight = Integer.MIN_VALUE;

    for (PsiReference reference : references) {
      int weight = getReferenceWeight(reference);

      // A lighter reference is skipped only once something has been found. maxWeight rises only
      // when a valid result exists, so references that resolve to nothing never raise the bar.
      // Example: weights 1, 3, 2 resolving to A, B, C give {A}, then {B} with max 3, and the
      // weight-2 reference is skipped.
      if(maxWeight > weight && results.size() > 0) {
        continue;
      }

      PsiElement result;
      final Collection<PsiElement> currentResults = JSModuleReferenceContributor.resolveModuleReference(reference);

      if(currentResults.size() != 0) {
        final String[] extensions = getExtensions(context);
        for (PsiElement psiElement : currentResults) {
          result = getModuleForPsiElement(extensions, psiElement);

          if (result != null && isValidModule(context, result)) {
            if (weight > maxWeight) {
              results.clear();
              maxWeight = weight;
            }
            results.add(result);
          }
        }
      }
    }

    return results;
  }

  @SuppressWarnings("WeakerAccess")
  @NotNull
  public static Collection<PsiElement> getMostPriorityModules(@NotNull PsiElement context, @NotNull String path, boolean isCommonJS) {
    final Set<PsiElement> results = new THashSet<>();
    final String[] extensions = getExtensions(context);
    Set<PsiElement> invalidResults = new THashSet<>();
    int maxWeight = Integer.MIN_VALUE;

    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.getSortedExtensions()) {

      if(!contributor.isApplicable(context)) {
        continue;
      }
      PsiElement result;
      int weight = contributor.getDefaultWeight();

      // maxWeight is still MIN_VALUE until some valid result is recorded, so contributors are
      // never skipped before that.
      if(weight < maxWeight) {
        continue;
      }

      final Collection<PsiElement> resolveReferences = contributor.resolveReferences(context, path, isCommonJS);
      if(resolveReferences.isEmpty()) {
        continue;
      }
      for (PsiElement psiElement : resolveReferences) {
        result = getModuleForPsiElement(extensions, psiElement);
        if (result != null) {
          boolean isValid = isValidModule(context, result);
          if (isValid) {
            if (weight > maxWeight) {
              results.clear();
              maxWeight = weight;
            }
            results.add(result);
          }
          else {
            invalidResults.add(result);
          }
        }
      }
    }
    return results.isEmpty() ? invalidResults : results;
  }

  @NotNull
  private static String[] getExtensions(@NotNull PsiElement context) {
    // The extension list decides which index files a directory can resolve to.
    return DialectDetector.isTypeScript(context) ? TypeScriptUtil.TYPESCRIPT_EXTENSIONS : JSFileReference.IMPLICIT_EXTENSIONS;
  }

  /**
   * A directory maps to its index file, or to null if it has none. Any other element goes through
   * findModule, which never returns null for a non-null element, so null here only means a
   * directory without an index.
   */
  @Nullable
  public static PsiElement getModuleForPsiElement(@NotNull String[] extensions, @NotNull PsiElement result) {
    PsiElement processed = null;

    if(result instanceof PsiFileSystemItem && ((PsiFileSystemItem)result).isDirectory()) {
      final PsiFile indexFile = findIndexFile(extensions, (PsiFileSystemItem)result);

      if(indexFile != null) {
        processed = indexFile;
      }
    }
    else {
      processed = findModule(result);
    }
    return processed;
  }

  private static boolean isValidModule(@NotNull PsiElement context, @NotNull PsiElement result) {
    // Only a TypeScriptModule result in a TypeScript context is checked against tsconfig; every
    // other pair counts as valid.
    if (DialectDetector.isTypeScript(context) && result instanceof TypeScriptModule) {
      return TypeScriptConfigService.Provider.isAccessible(context, result);
    }

    return true;
  }

  private static int getReferenceWeight(@NotNull PsiReference reference) {
    // References that are not JSModuleBaseReference get weight 0, so any module reference with a
    // positive weight outranks them.
    int weight = 0;

    if (reference instanceof JSModuleBaseReference) {
      weight = ((JSModuleBaseReference)reference).getWeight();
    }
    return weight;
  }

  private static PsiElement findModule(PsiElement result) {
    // The first handler that returns a non-null element wins; if none claims it, the element
    // itself is the module.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      PsiElement processed = handler.findModule(result);
      if (processed != null) {
        return processed;
      }
    }
    return result;
  }

  @SuppressWarnings("WeakerAccess")
  @Nullable
  public static PsiFile findIndexFile(@NotNull String[] extensions, @NotNull PsiFileSystemItem result) {
    final VirtualFile virtualFile = result.getVirtualFile();
    VirtualFile indexVFile = findIndexVirtualFile(extensions, virtualFile);
    return indexVFile == null ? null : result.getManager().findFile(indexVFile);
  }

  @SuppressWarnings("WeakerAccess")
  @Nullable
  public static VirtualFile findIndexVirtualFile(@NotNull String[] extensions, @Nullable VirtualFile directory) {

    if (directory != null) {
      // The array order sets the priority: the child name is "index" followed directly by each
      // extension, and the first existing child is returned.
      for (String extension : extensions) {
        final VirtualFile indexFile = directory.findChild("index" + extension);

        if (indexFile != null) {
          return indexFile;
        }
      }
    }
    return null;
  }

  @NotNull
  public static Collection<PsiElement> mergeWithAugmentations(PsiElement context, Collection<PsiElement> modules) {
    Collection<PsiElement> augmentations = TypeScriptAugmentationUtil.getAugmentations(context, modules);

    if (augmentations.isEmpty()) {
      // With no augmentations the caller's collection is returned unchanged; otherwise a new list
      // holds the modules first, then the augmentations.
      return modules;
    }

    final ArrayList<PsiElement> result = new ArrayList<>(modules);

    result.addAll(augmentations);
    return result;
  }

  public static PsiReference[] calcImportExportFromClauseReferences(@NotNull PsiElement element,
                                                                    @Nullable PsiReferenceProvider provider) {
    return INSTANCE.calcImportExportFromClauseReferencesImpl(element, provider);
  }

  @NotNull
  protected PsiReference[] calcImportExportFromClauseReferencesImpl(@NotNull PsiElement element, @Nullable PsiReferenceProvider provider) {
    // first is the quoted text and second is the literal element holding it; null means the
    // element has no child string literal.
    Pair<String, PsiElement> stringLiteral = JSPsiImplUtils.getChildStringLiteralWithText(element);

    if (stringLiteral == null) {
      return PsiReference.EMPTY_ARRAY;
    }

    PsiElement literalExpression = stringLiteral.second;
    String quotedText = stringLiteral.first;


    // The literal's start offset is relative to its parent, here taken as the host element, and +1
    // skips the opening quote so references begin at the first character of the value.
    return createImportExportFromClauseReferences(element, literalExpression.getStartOffsetInParent() + 1, quotedText, provider);
  }

  @Nullable
  public static String getShortestPathInContexts(@Nullable VirtualFile dstVFile, @NotNull Collection<? extends VirtualFile> contexts, boolean skipParent) {
    // Only contexts that are strict ancestors of the target count; equal directories give no path.
    // With skipParent, a path from the target's direct parent is kept only as a fallback. Example:
    // target /a/b/c.js with contexts /a and /a/b and skipParent true gives "b/c.js"; without
    // skipParent, the shorter "c.js" wins.
    if (dstVFile == null || contexts.size() == 0) return null;
    String shortestPath = null;
    String pathIfInParent = null;

    for (VirtualFile context : contexts) {
      if (VfsUtilCore.isAncestor(context, dstVFile, true)) {
        String relativePath = VfsUtilCore.getRelativePath(dstVFile, context, '/');

        if (StringUtil.isEmpty(relativePath)) {
          continue;
        }
        if (skipParent && context.equals(dstVFile.getParent())) {
          pathIfInParent = relativePath;
        }
        else {
          if (shortestPath == null || shortestPath.length() > relativePath.length()) {
            shortestPath = relativePath;
          }
        }
      }
    }
    if (shortestPath == null) {
      shortestPath = pathIfInParent;
    }
    return shortestPath;
  }

  public static boolean startWithLocalPrefix(@NotNull String text) {
    // Only the "./" and "../" prefixes count, so ".", ".." or an absolute path are not local.
    return text.startsWith("./") || text.startsWith("../");
  }

  @NotNull
  public static String getNodeModuleName(@NotNull String text) {
    String path = JSStringUtil.unquoteStringLiteralValue(text.trim());

    if (startWithLocalPrefix(path)) {
      return path;
    }

    // Examples: "@scope/pkg/sub" gives "@scope/pkg", "lodash/fp" gives "lodash", and a local path
    // such as "./x" was returned unchanged above. A value such as "/" splits into an empty array,
    // which yields "".
    String splitted[] = path.split("/");

    if (splitted.length > 1) {
      if (splitted[0].startsWith("@")) {
        return splitted[0] + "/" + splitted[1];
      }
      return splitted[0];
    }
    return splitted.length == 0 ? "" : splitted[0];
  }

  @NotNull
  public static PsiReferenceProvider getSimpleReferencesPathProvider(@NotNull String[] extensions) {
    return new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof JsonStringLiteral) {
          // Start offset 1 skips the JSON string's opening quote. The set is soft, so unresolved
          // segments are not flagged as errors. Folders may be targets, and the given extensions
          // act as implicit ones.
          final FileReferenceSet refSet = new FileReferenceSet(((JsonStringLiteral)element).getValue(), element, 1, null,
                                                               isCaseSensitive(element)) {
            @Override
            protected boolean isSoft() {
              return true;
            }

            @Override
            public FileReference createFileReference(TextRange range, int index, String text) {
              return new JSFileReference(text, index, range, this, extensions) {
                @Override
                protected boolean isAllowFolders() {
                  return true;
                }

                @Override
                public String[] getImplicitExtensions() {
                  return extensions;
                }
              };
            }
          };

          return refSet.getAllReferences();
        }
        else {
          return PsiReference.EMPTY_ARRAY;
        }
      }
    };
  }

  public static boolean isAcceptableNodeModulesPackageName(@NotNull String moduleName) {
    if (startWithLocalPrefix(moduleName)) {
      return false;
    }

    if (StringUtil.isEmptyOrSpaces(moduleName)) {
      return false;
    }

    boolean haveNamePartInWord = false;
    for (int i = 0; i < moduleName.length(); i++) {
      final char ch = moduleName.charAt(i);
      if (ch == '@' && i > 0) {
        return false;
      }
      final boolean namePart = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '@';

      haveNamePartInWord |= namePart;

      if (!namePart && ch != '.' && ch != '/') {
        return false;
      }
    }

    return haveNamePartInWord;
  }

  public static boolean isCaseSensitive(@NotNull PsiElement context) {
    final VirtualFile vFile = PsiUtilCore.getVirtualFile(context);

    // An element with no virtual file falls back to the operating system's file system case
    // sensitivity.
    return vFile == null ? SystemInfo.isFileSystemCaseSensitive : vFile.getFileSystem().isCaseSensitive();
  }
}
