package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolving global names through the symbol indexes: all the declarations of a name, the implicit
 * elements the frameworks declare, and the limits that keep a search cheap.
 */
public final class JSIndexBasedResolveUtil {
  /**
   * More declarations of a name than this make a search by the name too expensive (and a resolve
   * to them meaningless).
   */
  private static final int MAX_CANDIDATES = 1000;

  private JSIndexBasedResolveUtil() {
  }

  /**
   * Gets the symbols found in the files it accepts.
   */
  public interface JSSymbolProcessor {
    boolean acceptsFile(@NotNull PsiFile file);

    boolean process(@NotNull JSPsiElementBase element);
  }

  /**
   * Defaults: the limit applies, no file limit, library files are kept and type-only declarations
   * are included.
   */
  public static boolean processAllSymbols(@NotNull WalkUpResolveProcessor processor) {
    return processAllSymbols(processor, false, null, false, true);
  }

  /**
   * Gives the processor every declaration of its name: those of the symbol index, the implicit
   * elements of the frameworks, and the top-level declarations of its own file.
   *
   * @param ignorePerformanceLimits   process all the declarations even when there are too many
   * @param limitingScopeFile         only the declarations of this file
   * @param skipJsLibsFiles           leave out the declarations of the predefined library files
   * @param collectNamesFromTypeOnlyContext include declarations that are only types (interfaces,
   *                                  type aliases)
   * @return false when processing stopped (the processor did, or there were too many candidates)
   */
  public static boolean processAllSymbols(@NotNull WalkUpResolveProcessor processor,
                                          boolean ignorePerformanceLimits,
                                          @Nullable PsiFile limitingScopeFile,
                                          boolean skipJsLibsFiles,
                                          boolean collectNamesFromTypeOnlyContext) {
    String name = processor.getRequiredName();
    PsiElement context = processor.getContext();
    if (name == null || context == null) return true;
    Project project = context.getProject();
    GlobalSearchScope scope = limitingScopeFile != null
                              ? GlobalSearchScope.fileScope(limitingScopeFile)
                              : getScopeForGlobalResolve(JSResolveUtil.getResolveScope(context));

    Collection<JSElement> indexed = StubIndex.getElements(JSSymbolIndex2.KEY, name, project, scope, JSElement.class);
    // The limit counts the raw index hits before any filtering, so 1001 declarations of a name
    // stop the search even if most would be dropped by file or kind. The processor is marked
    // before false is returned, and nothing is processed then, not even the implicit elements.
    if (!ignorePerformanceLimits && indexed.size() > MAX_CANDIDATES) {
      processor.setTooManyCandidates();
      return false;
    }

    // Visited is shared with the implicit-element pass below. An element found by the index and
    // again among the base file's top-level declarations, or again as an implicit element, is
    // checked only once.
    Set<PsiElement> visited = new HashSet<>();
    List<JSPsiElementBase> candidates = new ArrayList<>();
    for (JSElement element : indexed) {
      // Index hits that are not JSPsiElementBase are dropped without notice.
      if (element instanceof JSPsiElementBase) candidates.add((JSPsiElementBase)element);
    }
    PsiFile baseFile = processor.getBaseFile();
    // The base file's own top-level declarations are added to the index hits, which may hold them
    // too; the visited set removes the duplicates. A search limited to another file leaves them
    // out.
    if (limitingScopeFile == null || limitingScopeFile == baseFile) {
      collectTopLevelDeclarations(baseFile, name, candidates);
    }

    for (JSPsiElementBase element : candidates) {
      if (!visited.add(element)) continue;
      if (!accepts(element, skipJsLibsFiles, collectNamesFromTypeOnlyContext)) continue;
      PsiFile file = element.getContainingFile();
      // A declaration without a containing file skips the file check and goes straight to the
      // processor.
      if (file != null && !processor.acceptsFile(file)) continue;
      // The result of doQualifiedCheck is not consulted, so the explicit pass never stops early.
      processor.doQualifiedCheck(element);
    }

    // The process below always returns true, so the implicit pass never stops early either. Once
    // the candidate limit is passed, false can come only from the limit check above.
    return processImplicitElementProxies(name, scope, project, new JSSymbolProcessor() {
      @Override
      public boolean acceptsFile(@NotNull PsiFile file) {
        // Implicit elements get the same file filters as the explicit ones (predefined files when
        // skipJsLibsFiles, and the processor's own file check). The type-only filter of accepts is
        // not applied to them.
        return !(skipJsLibsFiles && JSResolveUtil.isFromPredefinedFile(file)) && processor.acceptsFile(file);
      }

      @Override
      public boolean process(@NotNull JSPsiElementBase element) {
        if (visited.add(element)) processor.doQualifiedCheck(element);
        return true;
      }
    });
  }

  private static boolean accepts(@NotNull JSPsiElementBase element, boolean skipJsLibsFiles, boolean collectNamesFromTypeOnlyContext) {
    // A declaration with no file gives null here, and isFromPredefinedFile returns false for null,
    // so it is kept.
    if (skipJsLibsFiles && JSResolveUtil.isFromPredefinedFile(element.getContainingFile())) return false;
    // Interfaces and type aliases only name types; they are left out unless
    // collectNamesFromTypeOnlyContext is set.
    return collectNamesFromTypeOnlyContext || !(element instanceof TypeScriptInterface || element instanceof TypeScriptTypeAlias);
  }

  /**
   * Only the direct statements of the file are read. A var statement gives each of its variables
   * and any other named statement gives itself; declarations inside package statements or blocks
   * are not collected here.
   */
  private static void collectTopLevelDeclarations(@Nullable PsiFile file, @NotNull String name, @NotNull List<JSPsiElementBase> result) {
    if (!(file instanceof JSFile)) return;
    for (JSSourceElement statement : ((JSFile)file).getStatements()) {
      if (statement instanceof JSVarStatement) {
        for (JSVariable variable : ((JSVarStatement)statement).getVariables()) {
          if (name.equals(variable.getName())) result.add(variable);
        }
      }
      else if (statement instanceof JSPsiElementBase && name.equals(((JSPsiElementBase)statement).getName())) {
        result.add((JSPsiElementBase)statement);
      }
    }
    // and the global that an assignment to an undeclared name defines in code that is not strict
    for (JSDefinitionExpression definition : PsiTreeUtil.findChildrenOfType(file, JSDefinitionExpression.class)) {
      // findChildrenOfType searches the whole file, nested functions included, so "x = 1" deep
      // inside a function counts. A qualified left side ("a.x = 1") sets a property, not a global.
      // In strict code such an assignment throws instead of defining a global, so strict
      // definitions are left out.
      if (definition.getExpression() instanceof JSReferenceExpression && ((JSReferenceExpression)definition.getExpression()).getQualifier() == null &&
          name.equals(definition.getName()) && !JSResolveUtil.isEcmaScript5(definition)) result.add(definition);
    }
  }

  /**
   * Gives the processor the implicit elements (declared by frameworks, found by offset in their
   * files) with the name, or all of them for a null name.
   */
  public static boolean processImplicitElementProxies(@Nullable String name,
                                                      @NotNull GlobalSearchScope scope,
                                                      @NotNull Project project,
                                                      @NotNull JSSymbolProcessor processor) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    // With a null name every key of the implicit index is read, one processValues call per key.
    Collection<String> keys = name != null ? List.of(name) : index.getAllKeys(JSImplicitElementsIndex.INDEX_ID, project);
    PsiManager manager = PsiManager.getInstance(project);
    for (String key : keys) {
      // The file filter passed is null, so only the scope limits the files. The first false from
      // the processor stops this key and all the keys after it.
      boolean proceed = index.processValues(JSImplicitElementsIndex.INDEX_ID, key, null, (file, proxies) -> {
        PsiFile psiFile = manager.findFile(file);
        // A file the PSI manager cannot find, or that the processor rejects, is skipped; it does
        // not stop processing.
        if (psiFile == null || !processor.acceptsFile(psiFile)) return true;
        for (JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
          if (!processor.process(proxy.toOffsetBasedImplicitElement(psiFile))) return false;
        }
        return true;
      }, scope);
      if (!proceed) return false;
    }
    return true;
  }

  /**
   * The scope global names are resolved in: the files of the JavaScript-like languages in the
   * scope.
   */
  @NotNull
  public static GlobalSearchScope getScopeForGlobalResolve(@NotNull GlobalSearchScope scope) {
    return GlobalSearchScope.getScopeRestrictedByFileTypes(scope, DialectDetector.JAVASCRIPT_FILE_TYPES_ARRAY);
  }

  /**
   * Whether the declarations of a qualified name are few enough to look at all of them.
   */
  public static boolean cheapEnoughToProcessByQName(@NotNull GlobalSearchScope scope, @NotNull Project project, @NotNull String name) {
    // This is the same count and the same limit that processAllSymbols applies. With the same name
    // and scope, true here means processAllSymbols will not give up on the limit; the elements are
    // loaded just to be counted.
    return StubIndex.getElements(JSSymbolIndex2.KEY, name, project, scope, JSElement.class).size() <= MAX_CANDIDATES;
  }
}
