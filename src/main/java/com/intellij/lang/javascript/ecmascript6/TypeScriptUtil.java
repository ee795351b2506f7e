/*
 * Gathers static helpers that the TypeScript support calls from many places. They cover file-type
 * and extension constants, resolving triple-slash style reference paths and external module names
 * to files or module declarations, and walking class hierarchies to find constructors or members a
 * class still has to implement. They also shorten qualified type names for a context, decide
 * whether a member qualifier allows strict resolution, and locate the bundled compiler and its lib
 * declaration files. Every module lookup narrows the element's resolve scope through
 * createFilterByNodeModuleScope. The only state kept between calls is the per-file reference-path
 * cache in findFileByReferencePath.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModulePattern;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleIndex;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeMemberParser;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.URLUtil;

import gnu.trove.THashSet;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All members shown are static; callers use the class directly, without an instance.
 */
public class TypeScriptUtil {
  /**
   * Plain and JSX TypeScript file types; isTypeScriptFile tests a file against each entry in this
   * order.
   */
  public static final FileType[] TYPESCRIPT_FILE_TYPES_ARRAY = new FileType[]{TypeScriptFileType.INSTANCE, TypeScriptJSXFileType.INSTANCE};
  /**
   * The same two file types as a collection, for APIs that take one.
   */
  public static final Collection<FileType> TYPESCRIPT_FILE_TYPES = ContainerUtil.newArrayList(TYPESCRIPT_FILE_TYPES_ARRAY);

  public static final String TYPESCRIPT_FILE_EXTENSION = ".ts";
  public static final String TYPESCRIPT_JSX_FILE_EXTENSION = ".tsx";
  /**
   * Source-file extensions only; note that a name such as "x.d.ts" still ends with ".ts", so
   * suffix tests against ".ts" also match declaration files.
   */
  public static final String[] TYPESCRIPT_EXTENSIONS_WITHOUT_DTS = {TYPESCRIPT_FILE_EXTENSION, TYPESCRIPT_JSX_FILE_EXTENSION};
  public static final String TYPESCRIPT_DECLARATIONS_FILE_EXTENSION = ".d.ts";
  /**
   * The declaration extension comes first here, while getFileByRelativePath probes ".ts" before
   * ".d.ts" and ".tsx".
   */
  public static final String[] TYPESCRIPT_EXTENSIONS = new String[]{TYPESCRIPT_DECLARATIONS_FILE_EXTENSION, TYPESCRIPT_FILE_EXTENSION, TYPESCRIPT_JSX_FILE_EXTENSION};

  /**
   * Prefix of bundled lib files: getLibFiles keeps only names starting with it, and getLibraryName
   * strips it, so "lib.es2015.d.ts" becomes "es2015".
   */
  public static final String LIB_PREFIX = "lib.";
  /**
   * Single-element array holding the same ".d.ts" suffix as the constant above.
   */
  public static final String[] TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS = {".d.ts"};
  /**
   * Directory looked up either as a classpath resource or beside the plugin jar's parent directory
   * by getTypeScriptCompilerFolderFile.
   */
  public static final String COMPILER_DIRECTORY_NAME = "jsLanguageServicesImpl";
  /**
   * Maps any element to itself cast to TypeScriptInterface, or to null for every other element, so
   * it can be used to map-and-drop non-interfaces.
   */
  public static final Function<PsiElement, TypeScriptInterface> TYPESCRIPT_INTERFACE_FILTER = element -> element instanceof TypeScriptInterface ? (TypeScriptInterface)element : null;

  public static final String TYPINGS = "typings";
  public static final String TS_CONFIG = "tsconfig";
  public static final String TYPES = "types";

  /**
   * Returns the constructors to offer for a class instantiation, searching breadth-first from the
   * class up through its superclasses. The first TypeScript class in the queue that declares
   * constructors wins; failing that, its non-empty indirect super constructors are used. Only then
   * are its superclasses enqueued. Classes in the queue that are not TypeScriptClass are skipped,
   * and their own superclasses are never added.
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> resolveConstructorFunctions(@NotNull TypeScriptClass clazz, @Nullable PsiElement methodExpression) {
    Set<String> visitedClasses = new THashSet<>();
    Queue<JSClass> classQueue = new ArrayDeque<>();

    // When an expression is given it must be a new expression or sit directly inside one; a plain
    // call gets no constructors at all.
    if (methodExpression != null) {
      PsiElement parent = methodExpression.getParent();
      if (!(methodExpression instanceof JSNewExpression) && !(parent instanceof JSNewExpression)) {
        return ContainerUtil.emptyList();
      }
    }

    classQueue.add(clazz);
    while (!classQueue.isEmpty()) {
      JSClass rawClass = classQueue.poll();
      if (!(rawClass instanceof TypeScriptClass)) {
        continue;
      }
      TypeScriptClass currentClass = (TypeScriptClass)rawClass;
      // Visited classes are keyed by qualified name, which stops cyclic extends chains; two
      // distinct classes sharing a qualified name are treated as one.
      if (!visitedClasses.add(currentClass.getQualifiedName())) {
        continue;
      }
      TypeScriptFunction[] constructors = currentClass.getConstructors();
      // Own constructors take priority over anything found further up, so a subclass constructor
      // hides those of its parents.
      if (constructors.length > 0) {
        return ContainerUtil.map(constructors, JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR);
      }
      Collection<JSFunction> indirectConstructors = currentClass.getIndirectSuperConstructors();
      if (!indirectConstructors.isEmpty()) {
        return ContainerUtil.map(indirectConstructors, JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR);
      }
      // Reached only when this class yields nothing, so the next level of superclasses is examined
      // after the current one is exhausted.
      Collections.addAll(classQueue, currentClass.getSuperClasses());
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Looks up a reference path relative to a file, memoising each answer in a map cached on the
   * PsiFile. The cache is dropped when the file changes or when the VFS structure changes. Because
   * a ConcurrentMap cannot hold null values, a miss is stored as the ObjectUtils.NULL sentinel,
   * and an absent key means "not computed yet". Two threads may both compute the same key; the
   * later put simply overwrites.
   */
  @Nullable
  public static VirtualFile findFileByReferencePath(@NotNull final PsiFile file, @NotNull final String referencePath) {
    ConcurrentMap<String, Object> refPathToVirtualFile = CachedValuesManager.getCachedValue(file, () -> {
      ConcurrentMap<String, Object> newMap = ContainerUtil.newConcurrentMap();
      return CachedValueProvider.Result.create(newMap, file, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
    });

    Object value = refPathToVirtualFile.get(referencePath);
    if (value == null) {
      VirtualFile result = calcFileByReferencePath(file.getProject(), file.getVirtualFile(), referencePath);
      // Storing the sentinel for a failed lookup keeps repeated misses from walking the file
      // system again.
      refPathToVirtualFile.put(referencePath, result == null ? ObjectUtils.NULL : result);
      return result;
    }
    else {
      // A cached hit may be the sentinel, which getValue turns back into null.
      return getValue(value);
    }
  }

  /**
   * Unwraps a cache entry: a VirtualFile is returned as is, and the sentinel or anything else
   * becomes null.
   */
  @Nullable
  private static VirtualFile getValue(@NotNull Object object) {
    if (object instanceof VirtualFile) {
      return (VirtualFile)object;
    }
    else {
      return null;
    }
  }

  /**
   * Resolves a reference path without caching; a file with no virtual file gives null.
   */
  @Nullable
  public static VirtualFile calcFileByReferencePath(Project project, @Nullable VirtualFile virtualFile, @NotNull String referencePath) {
    if (virtualFile == null) return null;
    // relative paths are looked up next to the file; other paths are searched upwards from the file's directory,
    // then in the other content roots
    VirtualFile result = null;
    // Backslashes are normalised so Windows-style paths such as "..\\lib\\a" resolve like
    // "../lib/a".
    referencePath = referencePath.replace('\\', '/');
    VirtualFile dir = virtualFile.getParent();
    // Any path beginning with a dot, such as "./a", "../b" or even ".x", is resolved only against
    // the file's own directory, with no upward search.
    if (referencePath.startsWith(".")) {
      if (dir != null) {
        result = getFileByRelativePath(referencePath, dir);
      }
    }
    else {
      // The file's own content root bounds the first upward search, which starts from the file's
      // directory.
      VirtualFile contentRootForFile = ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(virtualFile, true);
      VirtualFile imported = findForContentRoot(referencePath, contentRootForFile, dir);
      if (imported == null) {
        // Fallback: every other content root is searched starting at the root itself, and the
        // first hit ends the loop.
        for (VirtualFile contentRoot : ProjectRootManager.getInstance(project).getContentRoots()) {
          if (!contentRoot.equals(contentRootForFile)) {
            imported = findForContentRoot(referencePath, contentRoot, contentRoot);
            if (imported != null) {
              break;
            }
          }
        }
      }
      result = imported;
    }
    return result;
  }

  /**
   * Walks from startFrom towards the file-system root, trying the path at each directory until it
   * is found. The walk also stops on leaving the local file system, or right after the content
   * root's parent has been tried. For a file /w/p/src/a/b.ts under content root /w/p, the path
   * "lib/x" is tried in /w/p/src/a, /w/p/src, /w/p and /w, then the walk stops. With a null
   * content root the walk can go all the way up.
   */
  @Nullable
  private static VirtualFile findForContentRoot(@NotNull String referencePath, VirtualFile contentRoot, VirtualFile startFrom) {
    VirtualFile imported = null;
    VirtualFile contentRootParent = contentRoot != null ? contentRoot.getParent() : null;
    while (imported == null && startFrom != null && startFrom.isInLocalFileSystem()) {
      imported = getFileByRelativePath(referencePath, startFrom);
      // The check comes after the lookup, so the content root's parent directory is itself
      // searched before stopping.
      if (contentRootParent != null && startFrom.equals(contentRootParent)) break;
      startFrom = startFrom.getParent();
    }
    return imported;
  }

  /**
   * Tries the path as written, then with ".ts", ".d.ts" and ".tsx" appended, in that order; "foo"
   * probes foo, foo.ts, foo.d.ts and foo.tsx. An exact match that is a directory is discarded, so
   * it yields null if none of the suffixed names exist.
   */
  private static VirtualFile getFileByRelativePath(@NotNull String referencePath, VirtualFile currentParent) {
    VirtualFile imported = currentParent.findFileByRelativePath(referencePath);
    if (imported == null || imported.isDirectory()) {
      imported = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_FILE_EXTENSION);
    }
    if (imported == null) {
      imported = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
    }
    if (imported == null) {
      imported = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_JSX_FILE_EXTENSION);
    }
    return imported;
  }

  /**
   * Finds ambient module declarations whose quoted name matches the module text, returning one
   * resolve result per declaration. Augmentation modules are excluded, and an empty array is
   * returned when nothing is left.
   */
  @NotNull
  public static ResolveResult[] findExternalModule(@NotNull final PsiFile refFile,
                                                                @NotNull final String unquotedEscapedModuleText) {
    // Index and PSI access below require a read action; calling outside one fails this assertion.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The text is unescaped, then wrapped in double quotes before unifying, so escaped and plain
    // spellings of the same name look up the same key.
    String quoted = StringUtil.wrapWithDoubleQuote(JSStringUtil.unescapeStringLiteralValue(unquotedEscapedModuleText));
    String unifiedName = CommonJSUtil.unifyModuleName(quoted);
    // The search is limited to the resolve scope after node_modules filtering, so declarations in
    // unrelated node_modules folders are not found.
    GlobalSearchScope scope = createScopeWithFilterByNodeModules(refFile);

    final Collection<JSQualifiedNamedElement> modules =
      TypeScriptClassResolver.getInstance().findGlobalElementsByQName(unifiedName, scope);

    if (!modules.isEmpty()) {
      List<ResolveResult> result = new ArrayList<>();

      for (JSNamedElement module : modules) {
        // Augmentations are filtered out here; getAllAugmentationModules lists them separately.
        if (module instanceof TypeScriptModule && !((TypeScriptModule)module).isAugmentation()) {
          result.add(new JSResolveResult(module));
        }
      }

      if (!ContainerUtil.isEmpty(result)) {
        return result.toArray(ResolveResult.EMPTY_ARRAY);
      }
    }

    return ResolveResult.EMPTY_ARRAY;
  }

  /**
   * Resolves a module name against modules declared with a wildcard-style name. Each pattern
   * module's text is unquoted and turned into a JSModulePattern, and
   * JSPathMappingsUtil.findMaxElementByPaths chooses one pattern for the name. Every pattern
   * module whose text equals that pattern in double quotes is then returned, so several
   * declarations of the same pattern all come back.
   */
  public static ResolveResult[] findPatternBasedExternalModule(@NotNull PsiFile refFile,
                                                               @NotNull String unquotedEscapedModuleName,
                                                               @NotNull Project project) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    String unquotedModuleName = JSStringUtil.unescapeStringLiteralValue(unquotedEscapedModuleName);

    Collection<TypeScriptModule> patternExternalModules = getAllPatternExternalModules(project, refFile);

    // One pattern per module, in the same order as the index returned them.
    List<JSModulePattern> patterns = ContainerUtil.map(patternExternalModules, module -> {
      String stringWithoutQuotes = StringUtil.unquoteString(module.getExternalModuleText());
      return JSPathMappingsUtil.createPatternForString(stringWithoutQuotes, false);
    });

    Pair<JSModulePattern, String> path = JSPathMappingsUtil.findMaxElementByPaths(unquotedModuleName, patterns);
    if (path != null && path.getFirst() != null) {
      Collection<ResolveResult> resultPatternModules = new ArrayList<>();
      // The chosen pattern is re-quoted with double quotes so it can be compared directly with the
      // stored module text.
      String pattern = StringUtil.wrapWithDoubleQuote(path.getFirst().getPattern());
      for (TypeScriptModule module : patternExternalModules) {
        if (pattern.equals(module.getExternalModuleText())) {
          resultPatternModules.add(new JSResolveResult(module));
        }
      }
      return resultPatternModules.toArray(ResolveResult.EMPTY_ARRAY);
    }

    return ResolveResult.EMPTY_ARRAY;
  }

  /**
   * Reads the "reg" key of the external module index; the sibling methods below read "pat" and
   * "aug". All three use the node_modules-filtered resolve scope of owner.
   */
  public static Collection<TypeScriptModule> getAllRegularExternalModules(Project project, @NotNull PsiElement owner) {
    return StubIndex.getElements(TypeScriptExternalModuleIndex.KEY, "reg", project, createScopeWithFilterByNodeModules(owner), TypeScriptModule.class);
  }

  /**
   * The owner's resolve scope, narrowed so that node_modules folders belonging to other parts of
   * the project are left out.
   */
  @NotNull
  private static GlobalSearchScope createScopeWithFilterByNodeModules(@NotNull PsiElement owner) {
    return createFilterByNodeModuleScope(JSResolveUtil.getResolveScope(owner), owner);
  }

  public static Collection<TypeScriptModule> getAllPatternExternalModules(Project project, @NotNull PsiElement owner) {
    return StubIndex.getElements(TypeScriptExternalModuleIndex.KEY, "pat", project, createScopeWithFilterByNodeModules(owner), TypeScriptModule.class);
  }

  public static Collection<TypeScriptModule> getAllAugmentationModules(Project project, @NotNull PsiElement owner) {
    return StubIndex.getElements(TypeScriptExternalModuleIndex.KEY, "aug", project, createScopeWithFilterByNodeModules(owner), TypeScriptModule.class);
  }

  /**
   * Collects, in visit order, every class that processClassesInHierarchy reports for clazz; the
   * callback always returns true, so the walk never stops early.
   */
  @NotNull
  public static Collection<JSClass<?>> getNonStrictParents(@NotNull JSClass<?> clazz, boolean includeInterfaces) {
    Collection<JSClass<?>> result = new ArrayList<>();
    JSClassUtils.processClassesInHierarchy(clazz, includeInterfaces, (aClass, typeSubstitutor, fromImplements) -> {
      result.add(aClass);
      return true;
    });
    return result;
  }

  /**
   * Turns a unified name such as module:foo into "foo" with double quotes, leaving an already
   * double-quoted remainder unchanged. Any name without the module: prefix gives null.
   */
  @Contract("null->null")
  public static String convertToExternalModuleText(@Nullable String unifiedModuleName) {
    if (unifiedModuleName == null) return null;
    if (unifiedModuleName.startsWith("module:")) {
      String sub = unifiedModuleName.substring("module:".length());
      return JSStringUtil.isDoubleQuotedString(sub) ? sub : StringUtil.wrapWithDoubleQuote(sub);
    }
    return null;
  }

  /**
   * Resolves a type name in context and adds every resulting class to resultCollection, following
   * type aliases through resolveAliasToClass. The two methods recurse into each other, sharing
   * visitedAliases, which ends alias cycles. A null or empty name adds nothing.
   */
  public static void resolveNameToClassesOverAliases(@Nullable String name, @NotNull PsiElement context,
                                                     @NotNull Collection<JSClass> resultCollection, Collection<JSClass> visitedAliases) {
    if (StringUtil.isEmpty(name)) return;

    JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(name, context);
    for (PsiElement element : result.getElements()) {
      if (element instanceof JSClass) {
        if (element instanceof TypeScriptTypeAlias) {
          resolveAliasToClass((TypeScriptTypeAlias)element, resultCollection, visitedAliases);
        }
        else {
          resultCollection.add((JSClass)element);
        }
      }
    }
  }

  /**
   * Follows an alias of the form type A = B, where the declaration is a single type without type
   * arguments, to whatever B resolves to. Any other alias, such as type A = B<T> or a union, is
   * added as itself. With type A = B and type B = A, the second visit of A returns without adding
   * anything. The visited set is created on first use and passed down the recursion.
   */
  public static void resolveAliasToClass(@NotNull TypeScriptTypeAlias alias, @NotNull Collection<JSClass> resultCollection,
                                         @Nullable Collection<JSClass> visitedAliases) {
    JSTypeDeclaration declaration = alias.getTypeDeclaration();
    if (declaration instanceof TypeScriptSingleType && !hasTypeArguments((TypeScriptSingleType)declaration)) {
      if (visitedAliases == null) {
        visitedAliases = new HashSet<>();
      }
      if (!visitedAliases.add(alias)) {
        return;
      }
      TypeScriptSingleType singleType = (TypeScriptSingleType)declaration;
      resolveNameToClassesOverAliases(singleType.getQualifiedTypeName(), alias, resultCollection, visitedAliases);
    }
    else {
      resultCollection.add(alias);
    }
  }

  private static boolean hasTypeArguments(@NotNull TypeScriptSingleType singleType) {
    return singleType.getTypeArguments().length > 0;
  }

  /**
   * Returns a fresh list of the class members that are named elements, dropping unnamed members.
   */
  @NotNull
  public static Iterable<JSNamedElement> getNamedMembers(@NotNull JSClass<?> aClass) {
    Iterable<? extends JSElement> members = aClass.getMembers();
    List<JSNamedElement> namedElements = new ArrayList<>();

    for (JSElement member : members) {
      if (member instanceof JSNamedElement) {
        namedElements.add((JSNamedElement)member);
      }
    }
    return namedElements;
  }

  /**
   * Rewrites a type written in a parent class so that it is expressed in terms of the surrounding
   * subclass, via TypeScriptGenericTypesEvaluator with an empty argument list. The type is
   * returned unchanged when either class is missing or the surrounding class is not TypeScript.
   */
  @NotNull
  public static JSType applyGenericsToType(@NotNull JSType typeInParentClass,
                                           @Nullable JSClass surroundClass,
                                           @Nullable JSClass parentClass) {
    if (parentClass == null || surroundClass == null || !DialectDetector.isTypeScript(surroundClass)) {
      return typeInParentClass;
    }
    return TypeScriptGenericTypesEvaluator
      .processClassWithGenericArguments(surroundClass, Collections.emptyList(), parentClass, typeInParentClass);
  }

  /**
   * Builds the angle-bracket type parameter list text for a function declared in a class. Each
   * parameter's declaration is rebuilt, adapted to surroundClass when that is a class, and printed
   * in code form. Two parameters printing as T and K give "<T, K>". It returns an empty string
   * when the function has no enclosing class, no type parameter list, or an empty list.
   */
  @NotNull
  public static String buildParameterTypeListStringWithApplyingGenerics(TypeScriptFunction function, @Nullable PsiElement surroundClass) {
    JSClass classOfContext = JSResolveUtil.getClassOfContext(function);
    if (classOfContext != null) {
      TypeScriptTypeParameterList list = function.getTypeParameterList();
      if (list != null) {
        String join = StringUtil.join(list.getTypeParameters(), (Function<PsiElement, String>)parameter -> {
          JSType jsType =
            TypeScriptGenericTypesEvaluator.buildGenericParameterDeclaration((TypeScriptTypeParameter)parameter);

          if (surroundClass instanceof JSClass) {
            jsType = applyGenericsToType(jsType, (JSClass)surroundClass, classOfContext);
          }
          return jsType.getTypeText(JSType.TypeTextFormat.CODE);
        }, ", ");
        return StringUtil.isEmpty(join) ? "" : "<" + join + ">";
      }
    }

    return "";
  }

  /**
   * Finds members of supertypes that jsClass does not satisfy, mapped to the supertype they came
   * from, in discovery order. First, the hierarchy walk picks candidate supertypes and records a
   * substitutor for every visited class. Then each candidate's members are turned into one-member
   * record types, and each is checked against the class's own record type. A member that fails
   * there and also against the merged Object type is reported. Members equivalent to one already
   * reported are skipped.
   */
  @NotNull
  public static Map<TypeScriptMemberInfo, JSClass> getUnimplementedMembers(@NotNull final JSClass jsClass,
                                                                           final boolean includeOptional) {
    final List<JSClass> implementedInterfaces = new ArrayList<>();
    final Map<JSClass, JSTypeSubstitutor> typeSubstitutors = new HashMap<>();
    JSClassUtils.processClassesInHierarchy(jsClass, true, (aClass, typeSubstitutor, fromImplements) -> {
      // Without includeOptional, only supertypes reached through implements or marked abstract are
      // candidates, so members of plain superclasses are never demanded.
      if (includeOptional || fromImplements || TypeScriptPsiUtil.isAbstractElement(aClass)) {
        // The class itself is never a candidate, even though its substitutor is still recorded.
        if (aClass != jsClass) {
          implementedInterfaces.add(aClass);
        }
      }
      // Substitutors are stored for every visited class, not only candidates, and are read back
      // when building class members below.
      typeSubstitutors.put(aClass, typeSubstitutor);

      return true;
    });
    // One type source for jsClass is shared by every one-member record and by the this-type
    // replacement.
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(jsClass, DialectDetector.isTypeScript(jsClass));
    final Map<TypeScriptMemberInfo, JSClass> membersToImplement = new LinkedHashMap<>();

    for (final JSClass implementedInterface : implementedInterfaces) {
      final List<TypeScriptMemberInfo> implementedMembers = new ArrayList<>();
      if (implementedInterface instanceof TypeScriptInterface) {
        TypeScriptObjectType body = ((TypeScriptInterface)implementedInterface).getBody();
        // An interface without a body contributes no members.
        if (body == null) continue;
        for (TypeScriptTypeMember typeMember : body.getTypeMembers()) {
          final JSRecordType.TypeMember interfaceTypeMember = TypeScriptTypeMemberParser.buildTypeMember(typeMember);
          if (interfaceTypeMember != null) {
            implementedMembers.add(TypeScriptMemberInfo.create(interfaceTypeMember, typeMember));
          }
        }
      }
      else if (implementedInterface instanceof TypeScriptClass) {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(implementedInterface, true);
        for (JSNamedElement classMember : getNamedMembers(implementedInterface)) {
          JSRecordType.TypeMember member =
            TypeScriptTypeMemberParser.buildTypeMemberFromClassMember(implementedInterface, classMember, false, typeSource, typeSubstitutors.get(implementedInterface));
          if (member != null) {
            implementedMembers.add(TypeScriptMemberInfo.create(member, classMember));
          }
        }
      }
      else if (implementedInterface instanceof TypeScriptTypeAlias) {
        JSType typeDeclaration = ((TypeScriptTypeAlias)implementedInterface).getParsedTypeDeclaration();
        if (typeDeclaration != null) {
          // When the alias refers to generic parameters it does not declare, the substitutor for
          // jsClass extending the alias is applied first.
          if (JSTypeUtils.hasForeignGenericParameter(typeDeclaration)) {
            JSTypeSubstitutor substitutor =
              TypeScriptGenericTypesEvaluator.getTypeSubstitutorForExtendClass(jsClass, implementedInterface);
            typeDeclaration = JSTypeUtils.applyGenericArguments(typeDeclaration, substitutor);
          }
          JSRecordType recordType = typeDeclaration.asRecordType();
          for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
            // Only property signatures are taken from an alias; each is wrapped in a local
            // implicit property element owned by the alias, so it has an element to report.
            if (member instanceof JSRecordType.PropertySignature) {
              String name = ((JSRecordType.PropertySignature)member).getMemberName();
              JSType type = ((JSRecordType.PropertySignature)member).getJSType();

              implementedMembers.add(TypeScriptMemberInfo.create(member, new JSLocalImplicitElementImpl(name, type, implementedInterface, JSImplicitElement.Type.Property)));
            }
          }
        }
      }

      // The class's own structural type is rebuilt for each candidate, with the abstract flag
      // taken from jsClass.
      JSRecordType classType = TypeScriptTypeParser
        .buildTypeFromClass(jsClass, false, true, TypeScriptPsiUtil.isAbstractElement(jsClass), false);

      // Polymorphic this types are bound to jsClass on both sides of the comparison, so a member
      // typed this is compared against the concrete class.
      classType = (JSRecordType)classType.transformTypeHierarchy(jsType -> replaceThisType(jsType, jsClass, source));

      // The Object type is built lazily, at most once per candidate, and only when some member is
      // missing from the class type.
      JSRecordType objectType = null;

      List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();

      for (TypeScriptMemberInfo implementedMember : implementedMembers) {

        boolean memberIsAlreadyAdded = false;
        // Checks against members already reported for earlier candidates, so an equivalent member
        // declared by two interfaces is reported once, under the first.
        for (TypeScriptMemberInfo member : membersToImplement.keySet()) {
          if (member.getMember() != null && member.getMember().isEquivalentTo(implementedMember.getMember(), true)) {
            memberIsAlreadyAdded = true;
            break;
          }
        }

        if (!memberIsAlreadyAdded) {
          // The list is cleared and refilled so that each record built below contains exactly the
          // current member.
          typeMembers.clear();
          // With includeOptional, an optional property is made required, so a class that lacks it
          // no longer satisfies it by its absence.
          typeMembers.add(includeOptional ? overrideOptionalFlagForTypeMember(implementedMember.getMember()) : implementedMember.getMember());
          JSType type = new JSRecordTypeImpl(source, typeMembers);
          type = type.transformTypeHierarchy(jsType -> replaceThisType(jsType, jsClass, source));
          ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCallEnvironment(jsClass);

          // Asks whether the class type can stand in for the one-member record; if it can, the
          // member counts as implemented.
          if (!type.isDirectlyAssignableType(classType, context)) {
            if (objectType == null) {
              List<JSClass> objectClasses = TypeScriptClassResolver.getInstance().findObjectClasses(jsClass);
              for (JSClass objectClass : objectClasses) {
                JSRecordType currentObjectType = TypeScriptTypeParser.buildTypeFromClass(objectClass, false, false, false, false);
                if (objectType == null) {
                  objectType = currentObjectType;
                } else {
                  // Several Object classes are merged by concatenating their members into one
                  // record.
                  List<JSRecordType.TypeMember> objectTypeMembers = ContainerUtil.concat(objectType.getTypeMembers(), currentObjectType.getTypeMembers());
                  objectType = new JSRecordTypeImpl(objectType.getSource(), objectTypeMembers);
                }
              }
              if (objectType == null) {
                // With no Object class found, an empty record is used, so the second check below
                // fails and the member is reported.
                objectType = new JSRecordTypeImpl(source, Collections.emptyList());
              }
            }
            // A member that Object already supplies is not reported as missing.
            if (!type.isDirectlyAssignableType(objectType, context)) {
              membersToImplement.put(implementedMember, implementedInterface);
            }
          }
        }
      }
    }

    return membersToImplement;
  }

  /**
   * Binds a generic this type to jsClass: a named class becomes a named type with the class's
   * qualified name, and an unnamed class expression becomes its built record type. Other types,
   * and this types for a class that has neither, are returned unchanged.
   */
  private static JSType replaceThisType(JSType type, JSClass jsClass, JSTypeSource source) {
    if (type instanceof TypeScriptGenericThisTypeImpl) {
      String name = jsClass.getQualifiedName();
      if (name != null) {
        return new TypeScriptGenericThisTypeImpl(type.getSource(), JSNamedTypeFactory.createType(name, source, JSTypeContext.INSTANCE));
      } else if (jsClass instanceof JSClassExpression) {
        return new TypeScriptGenericThisTypeImpl(type.getSource(), TypeScriptTypeParser.buildTypeFromClass(jsClass, false));
      }
    }
    return type;
  }

  /**
   * Copies an optional property signature with the optional flag cleared, keeping its name, type,
   * const flag and source; any other member is returned as is.
   */
  private static JSRecordType.TypeMember overrideOptionalFlagForTypeMember(JSRecordType.TypeMember member) {
    if (member instanceof JSRecordType.PropertySignature) {
      JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
      if (propertySignature.isOptional()) {
        return new JSRecordTypeImpl.PropertySignatureImpl(propertySignature.getMemberName(), propertySignature.getJSType(), false,
                                                          propertySignature.isConst(), propertySignature.getMemberSource());
      }
    }

    return member;
  }

  /**
   * Every function element except call signatures counts as a method.
   */
  public static boolean isTypeScriptMethod(PsiElement element) {
    return element instanceof JSFunction && !(element instanceof TypeScriptCallSignature);
  }

  /**
   * Property signatures and any variable count as properties.
   */
  public static boolean isTypeScriptProperty(PsiElement element) {
    return element instanceof TypeScriptPropertySignature || element instanceof JSVariable;
  }

  /**
   * Wraps the name in a named type whose source is the context, then shortens it like any other
   * type.
   */
  @NotNull
  public static String getShortestTypeNameInContext(@NotNull String name, @NotNull PsiElement context) {
    JSType type = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(context), JSContext.INSTANCE);
    return getShortestTypeNameInContext(type, context);
  }

  /**
   * Simplifies the type first; a non-primitive named type with a context is shortened by its
   * resolved qualified name. Everything else is printed in code form.
   */
  @NotNull
  public static String getShortestTypeNameInContext(@NotNull JSType type, @Nullable PsiElement context) {
    type = JSCompositeTypeImpl.optimizeTypeIfComposite(JSTypeUtils.getValuableType(type));

    if (type instanceof JSNamedType && context != null && !(type instanceof JSPrimitiveType)) {
      String text = type.getResolvedTypeText();
      return getShortestTypeNameInContextForQualifiedName(context, text);
    }
    else {
      return type.getTypeText(JSType.TypeTextFormat.CODE);
    }
  }

  /**
   * Returns the shortest right-hand suffix of a qualified name that resolves back to the full name
   * in this context. For "A.B.C" it tries "C", then "B.C", then "A.B.C", stopping at the first
   * suffix whose resolved name equals "A.B.C". If none does, the full name is returned. A
   * single-segment name is returned at once.
   */
  @NotNull
  public static String getShortestTypeNameInContextForQualifiedName(@NotNull PsiElement context,
                                                                    @NotNull String startQName) {
    JSQualifiedName name = JSQualifiedNameImpl.fromQualifiedName(startQName);

    if (name.getParent() == null) {
      return startQName;
    }

    JSQualifiedName current = name;
    String result = null;
    String qName = null;

    // The loop continues while no suffix has resolved to the full name, and ends when the segments
    // run out.
    while (current != null && (StringUtil.isEmpty(result) || !StringUtil.equals(startQName, result))) {
      String currentName = current.getName();
      // A segment naming an ambient external module ends the search; only the suffixes already
      // tried can be used.
      if (hasAmbientExternalModuleInQName(currentName)) {
        break;
      }
      qName = qName == null ? currentName : currentName + '.' + qName;

      result = TypeScriptImportHandler.getInstance().getQualifiedNameResolvedType(qName, context);
      current = current.getParent();
    }

    // qName is the last suffix tried, and is only used if it actually resolved to the full name.
    if (result != null && StringUtil.equals(startQName, result)) {
      return qName;
    }

    return startQName;
  }

  /**
   * Qualified names inside ambient external modules carry the module: prefix on that segment, as
   * produced by the index.
   */
  public static boolean hasAmbientExternalModuleInQName(@Nullable String value) {
    return value != null && value.startsWith("module:");
  }

  /**
   * Drops the last segment of an enum member's qualified name: "Color.Red" becomes a named type
   * "Color" with the original source. A single-segment name has no parent, so the type is returned
   * unchanged.
   */
  @NotNull
  public static JSType getBaseTypeOfEnumLiteralType(@NotNull JSResolvableType type) {
    String text = type.getResolvedTypeText();
    JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(text);
    JSQualifiedName parent = name.getParent();
    if (parent != null) {
      String qualifiedName = parent.getQualifiedName();
      return JSNamedType.createType(qualifiedName, type.getSource(), JSTypeContext.INSTANCE);
    }
    return type;
  }

  /**
   * The external subfolder of the compiler directory holds the lib declaration files read by
   * getLibFiles.
   */
  @NotNull
  public static File getTypeScriptExternalFolderFile() {
    return new File(getTypeScriptCompilerFolderFile(), "external");
  }

  /**
   * Locates the compiler directory from where this class was loaded. If the class path does not
   * end in .jar, the directory is found as a classpath resource and its URL path is decoded.
   * Otherwise it is taken relative to the jar, so <base>/lib/x.jar gives
   * <base>/jsLanguageServicesImpl. Every failure, including the ones thrown inside, leaves as a
   * RuntimeException carrying the same message.
   */
  @NotNull
  public static File getTypeScriptCompilerFolderFile() throws RuntimeException {
    try {
      String jarPath = PathUtil.getJarPathForClass(TypeScriptUtil.class);
      if (!jarPath.endsWith(".jar")) {
        URL resource = TypeScriptUtil.class.getClassLoader().getResource(COMPILER_DIRECTORY_NAME);
        if (resource == null) {
          throw new RuntimeException("Cannot find file compiler implementation");
        }
        else {
          return new File(URLUtil.decode(resource.getPath()));
        }
      }
      File jarFile = new File(jarPath);

      if (!jarFile.isFile()) {
        throw new RuntimeException("jar file cannot be null");
      }
      // Two levels up from the jar: the jar's directory, then that directory's parent.
      File pluginBaseDir = jarFile.getParentFile().getParentFile();
      return new File(pluginBaseDir, COMPILER_DIRECTORY_NAME);
    }
    catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Strictness depends only on the reference's qualifier, which may be null.
   */
  public static boolean resolveIsStrict(@NotNull JSReferenceExpression node) {
    return isStrictResolveQualifier(node.getQualifier());
  }

  /**
   * Decides whether a qualified reference should resolve strictly. That holds for no qualifier,
   * for this or super inside a class, or for a qualifier with any resolve result that is a module,
   * an import statement, an imported binding, an import alias or a file. Otherwise the qualifier's
   * expression type decides through isStrictType.
   */
  public static boolean isStrictResolveQualifier(@Nullable JSExpression qualifier) {
    if (isValidThisQualifier(qualifier) || isValidSuperQualifier(qualifier) || qualifier == null) {
      return true;
    }

    if (qualifier instanceof JSReferenceExpression) {
      ResolveResult[] results = ((JSReferenceExpression)qualifier).multiResolve(false);
      for (ResolveResult result : results) {
        PsiElement resolve = result.getElement();
        if (resolve instanceof TypeScriptModule ||
            resolve instanceof TypeScriptImportStatement ||
            resolve instanceof ES6ImportedBinding ||
            resolve instanceof ES6ImportSpecifierAlias ||
            resolve instanceof JSFile) {
          return true;
        }
      }
    }

    // Reached for qualifiers that did not resolve to a module-like element, or that are not
    // references at all.
    JSType jsType = JSResolveUtil.getExpressionJSType(qualifier);
    if (isStrictType(jsType)) {
      // A type printed as import(...) must also be strict after substitution, because the text
      // form alone says nothing about the imported type.
      return !isImportType(jsType) || isStrictType(jsType.substitute());
    }

    return false;
  }

  /**
   * Recognises type-impl instances printed as import("..."), checking only the outer text.
   */
  public static boolean isImportType(JSType jsType) {
    if (!(jsType instanceof JSTypeImpl)) return false;

    String typeText = jsType.getTypeText();
    return typeText.startsWith("import(") && typeText.endsWith(")");
  }

  /**
   * A super expression only counts when it sits inside a class.
   */
  public static boolean isValidSuperQualifier(PsiElement qualifier) {
    return qualifier instanceof JSSuperExpression && JSResolveUtil.getClassOfContext(qualifier) != null;
  }

  /**
   * this only counts when its context element is a class, so this inside a plain function does not
   * make resolution strict.
   */
  public static boolean isValidThisQualifier(JSExpression qualifier) {
    return qualifier instanceof JSThisExpression && JSContextResolver.findContextElement((JSThisExpression)qualifier) instanceof JSClass;
  }

  /**
   * Unresolved references on a strictly typed qualifier are errors; everything else is a weak
   * warning.
   */
  public static ProblemHighlightType getProblemHighlightTypeForType(@Nullable JSType type) {
    if (isStrictType(type)) {
      return ProblemHighlightType.GENERIC_ERROR;
    }
    return ProblemHighlightType.WEAK_WARNING;
  }

  /**
   * Strict means non-null, free of any or non-strict parts, and not the null type.
   */
  public static boolean isStrictType(@Nullable JSType jsType) {
    return jsType != null && !JSTypeUtils.hasAnyTypeOrNotStrictType(jsType) && !(jsType instanceof JSNullType);
  }

  /**
   * True when the file's path, relative to the project base directory, contains one of
   * JSLibraryUtil.LIBRARY_DIR_NAMES.
   */
  public static boolean isUnderNodeModules(@NotNull VirtualFile file, @NotNull Project project) {
    return JSLibraryUtil.hasDirectoryInPath(file, JSLibraryUtil.LIBRARY_DIR_NAMES, project.getBaseDir());
  }

  public static boolean isDefinitionFile(@NotNull VirtualFile file) {
    return isDefinitionFile(file.getNameSequence());
  }

  /**
   * Case-insensitive suffix test that also needs at least one character before ".d.ts": "a.D.TS"
   * is true, ".d.ts" alone is false, and "x.ts" is false. Only ASCII upper-case letters are
   * folded.
   */
  public static boolean isDefinitionFile(@NotNull CharSequence fileName) {
    int length = fileName.length();
    int dtslength = TYPESCRIPT_DECLARATIONS_FILE_EXTENSION.length();
    if (length <= dtslength) return false;

    for (int i = 0; i < dtslength; i++) {
      char ch = fileName.charAt(i + length - dtslength);
      if ('A' <= ch && ch <= 'Z') {
        ch += ('a' - 'A');
      }
      if (ch != TYPESCRIPT_DECLARATIONS_FILE_EXTENSION.charAt(i)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the members declared for the function type name of the source's file, or null for a
   * null or non-TypeScript source.
   */
  public static JSRecordType getFunctionTypeMembers(@Nullable PsiElement source) {
    if (source != null && DialectDetector.isTypeScript(source)) {
      return getTypeMembers(source, JSTypeUtils.getFunctionTypeName(source.getContainingFile(), false));
    }
    return null;
  }

  /**
   * Merges the members of every accessible class found under className into one record, with no
   * de-duplication. The search context is the element's export scope when it has one, otherwise
   * the element itself. Only classes whose export scope exists and is not an external module are
   * used, so declarations inside modules do not contribute.
   */
  private static JSRecordType getTypeMembers(@NotNull PsiElement source, @NotNull String className) {
    List<JSRecordType.TypeMember> members = new ArrayList<>();
    PsiElement context = ES6PsiUtil.getNonStrictExportScope(source);
    if (context == null) {
      context = source;
    }
    Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(className, context);
    for (PsiElement aClass : elements) {
      PsiElement container = ES6PsiUtil.getExportScope(aClass);
      if (aClass instanceof JSClass && container != null && !ES6PsiUtil.isExternalModule(container)) {
        // A non-null result from the accessibility checker skips the class.
        if (TypeScriptModuleAccessibilityChecker.INSTANCE.check(context, aClass) != null) continue;
        JSRecordType current = TypeScriptTypeParser.buildTypeFromClass((JSClass)aClass, false);
        members.addAll(current.getTypeMembers());
      }
    }

    return new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), members);
  }

  /**
   * Narrows a scope for lookups from context. A file inside a node_modules folder stays in scope
   * if that folder's parent is outside project content and libraries, or if the parent is an
   * ancestor of the context file. With context /p/app/src/a.ts, /p/app/node_modules/x/i.d.ts is
   * kept, while /p/other/node_modules/x/i.d.ts is dropped when /p/other is in content.
   * Non-TypeScript contexts are further filtered by excludeTsGlobalDeclarationsFromNodeModules.
   */
  @NotNull
  public static GlobalSearchScope createFilterByNodeModuleScope(@NotNull GlobalSearchScope scope, @NotNull PsiElement context) {
    // The original file is used so a copied file resolves like the file it came from.
    if (context instanceof PsiFile) context = ((PsiFile)context).getOriginalFile();

    final VirtualFile contextFile = PsiUtilCore.getVirtualFile(context);

    final ProjectFileIndex index = ProjectFileIndex.getInstance(context.getProject());

    // An element without a virtual file leaves the scope unchanged, since there is no location to
    // compare against.
    GlobalSearchScope resultScope = contextFile == null ? scope : new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) {
          return false;
        }
        VirtualFile currentNodeModules = JSLibraryUtil.findAncestorLibraryDir(file, "node_modules");
        // Files outside any node_modules folder are not filtered.
        if (currentNodeModules == null) return true;

        VirtualFile parentDir = currentNodeModules.getParent();
        boolean isPartOfProject = index.isInContent(parentDir) || index.isInLibrary(parentDir);

        // The strict ancestor test means the context file must lie below the node_modules parent,
        // not be that directory itself.
        return !isPartOfProject || VfsUtilCore.isAncestor(parentDir, contextFile, true);
      }
    };

    return DialectDetector.isTypeScript(context) ? resultScope : excludeTsGlobalDeclarationsFromNodeModules(resultScope, context.getProject());
  }

  /**
   * Applies the substitutor to the alias's parsed declaration and returns it as a record type, or
   * null when that yields no type.
   */
  @Nullable
  public static JSRecordType getTypeAliasRecordTypeForSubstitutor(@NotNull TypeScriptTypeAlias alias, @Nullable JSTypeSubstitutor substitutor) {
    JSType typeToProcess = JSTypeUtils.applyGenericArguments(alias.getParsedTypeDeclaration(), substitutor);
    return typeToProcess == null ? null : typeToProcess.asRecordType();
  }

  /**
   * Tests the file name; a null file is not a definition file.
   */
  public static boolean isDefinitionFile(@Nullable PsiFile file) {
    return file != null && isDefinitionFile(file.getName());
  }

  /**
   * Reads the lib files from the bundled external folder.
   */
  public static List<VirtualFile> getLibFiles(@NotNull Condition<? super String> includeCondition, boolean includeInvalid) {
    File externalDirectory = getTypeScriptExternalFolderFile();
    return getLibFiles(externalDirectory, includeCondition, includeInvalid);
  }

  /**
   * Returns the files named lib.*.d.ts directly in the folder that pass includeCondition; names
   * that do not map to a virtual file are skipped. "lib.d.ts" itself qualifies, since it starts
   * with "lib." and ends with ".d.ts". A missing folder or a failed listing is logged as an error
   * and yields an empty list.
   */
  @NotNull
  public static List<VirtualFile> getLibFiles(@NotNull File libFolder,
                                               @NotNull Condition<? super String> includeCondition,
                                               boolean includeInvalid) {
    if (libFolder.exists() && libFolder.isDirectory()) {
      File[] files = libFolder.listFiles();
      if (files == null) {
        Logger.getInstance(TypeScriptUtil.class).error("Cannot find files in the external directory, the installation is possibly broken.");
        return ContainerUtil.emptyList();
      }

      ArrayList<VirtualFile> result = new ArrayList<>(files.length);
      for (File file : files) {
        if (!file.isDirectory()) {
          String name = file.getName();
          // The prefix and suffix are checked before the caller's condition, so the condition only
          // ever sees lib declaration file names.
          if (name.startsWith(LIB_PREFIX) && isDefinitionFile(name) && includeCondition.value(name)) {
            ContainerUtil.addIfNotNull(result, JSLibraryUtil.findFileByIO(file, includeInvalid));
          }
        }
      }
      return result;
    }
    Logger.getInstance(TypeScriptUtil.class).error("Cannot find external directory, the installation is possibly broken.");
    return ContainerUtil.emptyList();
  }

  /**
   * Ranks type declaration forms from 0 (parenthesized) to 6 (function type), with intersection at
   * 4 and union at 5; any other form gives -1.
   */
  public static int getTypePrecedence(@NotNull JSTypeDeclaration declaration) {
    if (declaration instanceof TypeScriptParenthesizedType) return 0;
    if (declaration instanceof TypeScriptSingleType) return 1;
    if (declaration instanceof TypeScriptArrayType) return 2;
    if (declaration instanceof TypeScriptTypeOperator) return 3;
    if (declaration instanceof TypeScriptUnionOrIntersectionType) {
      TypeScriptUnionOrIntersectionType unionOrIntersection = (TypeScriptUnionOrIntersectionType)declaration;
      return unionOrIntersection.isIntersectionType() ? 4 : 5;
    }
    if (declaration instanceof TypeScriptFunctionType) return 6;
    return -1;
  }

  /**
   * Finds the element that best describes what this means inside a function. If the computed this
   * type's source is not a type node, that source is returned. A type node under a parameter
   * yields the parameter. A type node on a variable initialised with an object literal yields the
   * single declaration of the declared type, resolving either directly or after substitution.
   * Otherwise the type node itself is returned, and null when no this type is computed.
   */
  public static PsiElement evaluateThisFromFunction(TypeScriptFunction function, PsiElement context) {
    TypeScriptTypeEvaluator evaluator = new TypeScriptTypeEvaluator(new JSEvaluateContext(function.getContainingFile()),
                                                                    new JSSimpleTypeProcessor(context),
                                                                    JSDialectSpecificHandlersFactory.forElement(function).getTypeEvaluationHelper());
    JSType thisType = evaluator.computeThisType(function);
    if (thisType == null) return null;

    PsiElement sourceElement = thisType.getSourceElement();
    if (!(sourceElement instanceof TypeScriptType)) {
      return sourceElement;
    }

    PsiElement parent = sourceElement.getParent();

    if (parent instanceof JSParameter) return parent;
    if (parent instanceof JSVariable && ((JSVariable)parent).getInitializer() instanceof JSObjectLiteralExpression) {
      JSType originalType = ((TypeScriptType)sourceElement).getJSType();
      if (originalType instanceof JSResolvableType) {
        Collection<? extends PsiElement> declarations = ((JSResolvableType) originalType).resolveType().getDeclarations();
        // Only an unambiguous single declaration is returned; several declarations fall through to
        // the type node.
        if (declarations.size() == 1) {
          return declarations.iterator().next();
        }
      } else {
        originalType = originalType.substitute();
        if (originalType instanceof JSResolvableType) {
          Collection<? extends PsiElement> declarations = ((JSResolvableType) originalType).resolveType().getDeclarations();
          if (declarations.size() == 1) {
            return declarations.iterator().next();
          }
        }
      }
    }
    return sourceElement;
  }

  /**
   * Cuts off as many characters as the extension has without checking that the name ends with it;
   * "a.d.ts" with ".d.ts" gives "a", and a name shorter than the extension makes subSequence
   * throw.
   */
  @NotNull
  public static CharSequence getNameWithoutExtension(@NotNull CharSequence name, @NotNull String extension) {
    return name.subSequence(0, name.length() - extension.length());
  }

  /**
   * Case-insensitive: any name starting with "esnext" is accepted. Otherwise "es" must be
   * followed, up to the first dot, by one digit of at least 6 or four digits of at least 2015.
   * "es6" and "ES2017.object" pass; "es5", "es20" and "es" fail. A non-numeric part such as "esm"
   * fails to parse, which is logged at debug level and gives false.
   */
  public static boolean isES6LibName(@NotNull String libraryName) {
    libraryName = StringUtil.toLowerCase(libraryName);
    if (libraryName.startsWith("esnext")) {
      return true;
    }
    if (!libraryName.startsWith("es")) return false;

    int indexOfEnd = libraryName.indexOf(".");

    if (indexOfEnd == -1) {
      indexOfEnd = libraryName.length();
    }

    try {
      String index = libraryName.substring(2, indexOfEnd);
      int parsedValue = Integer.parseInt(index);

      return index.length() == 1 && parsedValue >= 6 || index.length() == 4 && parsedValue >= 2015;
    }
    catch (Exception e) {
      Logger.getInstance(TypeScriptUtil.class).debug(e);
      return false;
    }
  }

  /**
   * Wraps a scope so that .ts files inside a node_modules library folder stay only when the config
   * service reports them as implicitly included. Every file not ending in ".ts", such as .tsx or
   * .js, is kept, as is any file outside node_modules. Because ".d.ts" ends with ".ts",
   * declaration files under node_modules are filtered too.
   */
  @NotNull
  public static GlobalSearchScope excludeTsGlobalDeclarationsFromNodeModules(@NotNull GlobalSearchScope scope, @NotNull Project project) {
    // The config service is fetched once, when the scope is built, and captured by the wrapper.
    TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(project);

    return new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        CharSequence name = file.getNameSequence();
        if (!StringUtil.endsWith(name, TypeScriptUtil.TYPESCRIPT_FILE_EXTENSION)) return true;

        VirtualFile topDirectory = JSLibraryUtil.getLibraryFolder(file, "node_modules");
        if (topDirectory == null) return true;

        return configService.isImplicitIncludedNodeModulesFile(project, file, topDirectory);
      }
    };
  }

  /**
   * Delegates to FileTypeManager, so file-type associations decide the answer, not the extension
   * alone.
   */
  public static boolean isTypeScriptFile(@NotNull VirtualFile file) {
    for (FileType type : TYPESCRIPT_FILE_TYPES_ARRAY) {
      if (FileTypeManager.getInstance().isFileOfType(file, type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Strips "lib." and ".d.ts" from a lib file name, so "lib.dom.d.ts" gives "dom". "lib.d.ts" is
   * returned whole, because its end index would fall before the start. Any other name is cut by
   * position alone, so it must carry both parts.
   */
  @NotNull
  public static String getLibraryName(@NotNull String fileName) {
    int end = fileName.length() - TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSION.length();
    int start = TypeScriptUtil.LIB_PREFIX.length();

    return "lib.d.ts".equals(fileName)
           ? fileName
           : fileName.substring(start, end);
  }

  /**
   * Lets callers supply a three-argument hierarchy callback in place of the five-argument form
   * JSClassUtils declares.
   */
  @FunctionalInterface
  public interface JSClassHierarchyProcessor extends JSClassUtils.JSClassHierarchyProcessor {
    boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements);

    @Override
    default boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor,
                            boolean fromImplements,
                            boolean fromStaticContext, int depth) {
      // Classes reached in a static context are passed over with true, so the walk continues
      // without calling the three-argument form; depth is ignored.
      return fromStaticContext ? true : process(aClass, typeSubstitutor, fromImplements);
    }
  }
}
