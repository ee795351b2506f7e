/*
 * Resolves JavaScript-family classes and symbols by qualified name, simple name or namespace,
 * using IntelliJ stub indexes. Class lookups try a file-local element first, then go through the
 * dialect's class resolver, and top-level results are cached in JavaScriptIndex. Qualified-name
 * indexes are keyed by the name's hashCode(), so matches are re-checked against the exact string.
 * Every find* method collects the output of a matching process* method, which wraps the caller's
 * Processor in a filter that also walks implicit elements. When the scope is a
 * GlobalSearchScopeWithIdFilter, its IdFilter is passed to every index query.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.flex.JSResolveHelper;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceIncludingLocalMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.stubs.JSSymbolQualifiedNamesIndex;
import com.intellij.lang.typescript.resolve.GlobalSearchScopeWithIdFilter;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.Processors;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IdFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class tries to make any File or namespace level resolving.
 */
@SuppressWarnings({"SimplifiableIfStatement"})
public class JSClassResolver {
  // Shared instance, created lazily by getInstance; the protected constructor leaves room for
  // subclasses.
  private static JSClassResolver INSTANCE = null;
  private static final Logger LOG = Logger.getInstance(JSClassResolver.class);

  protected JSClassResolver() {}

  // Creates the instance on the first call and returns that same object afterwards.
  public static JSClassResolver getInstance() {
    if (INSTANCE == null) INSTANCE = new JSClassResolver();
    return INSTANCE;
  }

  // Uses the resolve scope computed from the context element.
  public static PsiElement findClassFromNamespace(@NotNull String qname, @NotNull PsiElement context) {
    return findClassFromNamespace(qname, context, JSResolveUtil.getResolveScope(context));
  }

  // Returns null at once for plain JavaScript and TypeScript dialects, so this namespace lookup
  // only applies to the other dialects.
  public static PsiElement findClassFromNamespace(@NotNull String qname, @NotNull PsiElement context, @NotNull GlobalSearchScope scope) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(context);
    if (dialect != null && (dialect.isJavaScript() || dialect.isTypeScript)) return null;

    VirtualFile vFile = context.getContainingFile().getVirtualFile();

    // The file-local lookup is skipped for "Object" and for files outside the scope; a file with
    // no VirtualFile (in-memory) is still searched locally.
    if (!"Object".equals(qname) && (vFile == null || scope.contains(vFile))) {
      JSNamedElement localElement = JSResolveUtil.findFileLocalElement(qname, context);
      if (localElement != null) return localElement;
    }
    // With no local hit, resolution goes to the class resolver of the dialect handler chosen for
    // the context element.
    return JSDialectSpecificHandlersFactory.forElement(context).
      getClassResolver().findClassByQName(qname, scope);
  }

  // Always uses the JS_1_5 dialect and the project's JavaScriptIndex, so the lookup goes through
  // the cached path in the protected overload.
  public PsiElement findClassByQName(@NotNull String link, @NotNull PsiElement context) {
    return findClassByQName(
      link,
      JavaScriptIndex.getInstance(context.getProject()),
      JSResolveUtil.getResolveScope(context),
      DialectOptionHolder.JS_1_5
    );
  }

  // Base behaviour hands the lookup to TypeScriptClassResolver's findAnyClassByQName, which is
  // what findClassFromNamespace reaches through the dialect handler.
  @Nullable
  public PsiElement findClassByQName(@NotNull String link, @NotNull GlobalSearchScope scope) {
    return TypeScriptClassResolver.getInstance().findAnyClassByQName(link, scope);
  }

  @Nullable
  protected final PsiElement findClassByQName(@NotNull String link, JavaScriptIndex index, GlobalSearchScope searchScope, @NotNull DialectOptionHolder dialect) {
    // Scopes that allow file-local symbols bypass the cache entirely: nothing is recalled from it
    // and nothing is stored in it.
    if (searchScope instanceof JSResolveUtil.AllowFileLocalSymbols) {
      return doFindClassByQName(link, index, searchScope, true, dialect);
    }

    final PsiElement element = index.recallClass(link, searchScope);
    if (element != null) return element;

    PsiElement result = doFindClassByQName(link, index, searchScope, false, dialect);
    // Only non-null results are remembered, so a name that fails to resolve is looked up in the
    // index again on every call.
    if (result != null) {
      index.rememberTopLevelClassElement(link, searchScope, result);
    }
    return result;
  }

  // The index key is link.hashCode(), so the bucket can hold elements with other names that share
  // the hash; each candidate's qualified name is compared exactly. Candidates in files whose
  // language is a kind of ECMA_SCRIPT_L4 are skipped, and the first remaining match in index order
  // is returned.
  protected PsiElement doFindClassByQName(@NotNull String link, JavaScriptIndex index, GlobalSearchScope searchScope, boolean allowFileLocalSymbols, @NotNull DialectOptionHolder dialect) {
    final Project project = index.getProject();

    if (LOG.isTraceEnabled()) LOG.trace("doFindClassByQName: " + link);
    final IdFilter filter = getFilterFromScope(searchScope);
    Collection<JSQualifiedNamedElement> classes = StubIndex.getElements(JSQualifiedElementIndex.KEY, link.hashCode(), project, searchScope, filter, JSQualifiedNamedElement.class);
    for(Object _clazz:classes) {
      if (!(_clazz instanceof JSQualifiedNamedElement)) continue;
      JSQualifiedNamedElement clazz = (JSQualifiedNamedElement)_clazz;
      if (link.equals(clazz.getQualifiedName())) {
        PsiFile file = clazz.getContainingFile();
        if (file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
          continue;
        }
        return clazz;
      }
    }
    return null;
  }

  // Collects every JSClass whose qualified name equals qName exactly; other qualified elements in
  // the same hash bucket are dropped. Unlike doFindClassByQName, no file language is skipped. The
  // scope must belong to a project, which the assert checks.
  @NotNull
  public List<JSClass> findClassesByQName(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    final Project project = scope.getProject();

    assert project != null;
    if (LOG.isTraceEnabled()) LOG.trace("findClassesByQName: " + qName);
    final IdFilter filter = getFilterFromScope(scope);
    Collection<JSQualifiedNamedElement> classes = StubIndex.getElements(JSQualifiedElementIndex.KEY, qName.hashCode(), project, scope, filter, JSQualifiedNamedElement.class);
    SmartList<JSClass> result = new SmartList<>();
    for(Object _clazz:classes) {
      if (!(_clazz instanceof JSClass)) continue;
      JSClass clazz = (JSClass)_clazz;
      if (qName.equals(clazz.getQualifiedName())) {
        result.add(clazz);
      }
    }
    return result;
  }

  /**
   * @deprecated consider using of {@link #findElementsByQName(String, GlobalSearchScope, Project)}
   */
  @SuppressWarnings("MethodMayBeStatic")
  @Deprecated
  public Collection<JSQualifiedNamedElement> findElementsByQName(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    final Project project = scope.getProject();
    // A scope with no project yields an empty list instead of a query.
    return project == null ? Collections.emptyList() : findElementsByQName(qName, scope, project);
  }

  // Elements are fetched by qName.hashCode() and handed over without a name check, so the
  // processor may see elements that only share the hash and must compare names itself. Returns
  // false if the processor stopped the run.
  public boolean processElementByQName(@NotNull String qName, @NotNull GlobalSearchScope scope, @NotNull Project project, @NotNull Processor<? super JSQualifiedNamedElement> processor) {
    if (LOG.isTraceEnabled()) LOG.trace("processElementByQName: " + qName);
    final IdFilter filter = getFilterFromScope(scope);
    return StubIndex.getInstance().processElements(
      JSQualifiedElementIndex.KEY, qName.hashCode(), project, scope, filter, JSQualifiedNamedElement.class, processor
    );
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findElementsByQName(@NotNull String qName, @NotNull GlobalSearchScope scope, @NotNull Project project) {
    // Results are gathered through a cancelable collecting processor that feeds
    // processElementByQName.
    List<JSQualifiedNamedElement> result = ContainerUtil.newSmartList();
    final Processor<JSQualifiedNamedElement> processor = Processors.cancelableCollectProcessor(result);
    processElementByQName(qName, scope, project, processor);
    return result;
  }

  @NotNull
  public Collection<JSPsiElementBase> findNamespaceMembers(@NotNull String namespace, @NotNull GlobalSearchScope scope) {
    // Searches only the non-local members index.
    return findNamespaceMembers(namespace, scope, false);
  }

  public boolean processNamespaceMembers(@NotNull String namespace, @NotNull GlobalSearchScope scope, @NotNull Processor<JSPsiElementBase> processor) {
    return processNamespaceMembers(namespace, scope, false, processor);
  }

  @NotNull
  public Collection<JSPsiElementBase> findNamespaceMembers(@NotNull String namespace,
                                                           @NotNull GlobalSearchScope scope, boolean includeLocal) {
    List<JSPsiElementBase> result = ContainerUtil.newSmartList();
    final Processor<JSPsiElementBase> processor = Processors.cancelableCollectProcessor(result);
    processNamespaceMembers(namespace, scope, includeLocal, processor);
    return result;
  }

  // Wraps the file in a GlobalSearchScopeWithIdFilter so the index query gets that scope's
  // IdFilter.
  public boolean processNamespaceMembers(@NotNull String namespace, @NotNull PsiFile scope,
                                         boolean includeLocal, @NotNull Processor<JSPsiElementBase> processor) {
    return processNamespaceMembers(namespace, new GlobalSearchScopeWithIdFilter(scope), includeLocal, processor);
  }


  public boolean processNamespaceMembers(@NotNull String namespace, @Nullable GlobalSearchScope scope, boolean includeLocal, @NotNull Processor<JSPsiElementBase> processor) {
    // includeLocal switches to the index that also holds local members; both are keyed by the
    // namespace string itself, not by a hash.
    StubIndexKey<String, JSElement> indexKey = includeLocal ? JSNamespaceIncludingLocalMembersIndex.KEY : JSNamespaceMembersIndex.KEY;

    // An empty namespace means top level and maps to a null qualified name, which later matches
    // only elements whose namespace is also null.
    final JSQualifiedNameImpl namespaceQName = "".equals(namespace) ? null : JSQualifiedNameImpl.fromQualifiedName(namespace);

    assert scope != null;
    final Project project = scope.getProject();
    // A scope with no project processes nothing and reports true, the same as a run the processor
    // never stopped.
    if (project == null) return true;

    if (LOG.isTraceEnabled()) LOG.trace("processNamespaceMembers: " + namespace);
    Processor<JSElement> namespaceMembersProcessor = getNamespaceMembersProcessor(processor, namespaceQName);
    final IdFilter filter = getFilterFromScope(scope);
    return StubIndex.getInstance().processElements(
      indexKey, namespace, project, scope, filter, JSElement.class, namespaceMembersProcessor
    );
  }

  // For an implicit-element provider with a non-null implicit list, each implicit element whose
  // namespace equals namespaceQName (null matches null) is passed on. The element itself is then
  // passed on unconditionally if it had no such list, or only if its own namespace matches.
  // Example: for namespace "a.b", a provider with implicit entries in "a.b" and "c" passes the
  // "a.b" entry, and passes itself only if it is in "a.b". A non-null but empty list still counts
  // as present.
  @NotNull
  private static Processor<JSElement> getNamespaceMembersProcessor(@NotNull final Processor<JSPsiElementBase> processor, final JSQualifiedNameImpl namespaceQName) {
    return element -> {
      boolean emptyImplicitElements = true;
      if (element instanceof JSImplicitElementProvider) {
        JSElementIndexingData data = ((JSImplicitElementProvider)element).getIndexingData();

        if (data != null) {
          Collection<JSImplicitElement> implicitElements = data.getImplicitElements();

          if (implicitElements != null) {
            emptyImplicitElements = false;
            for(JSImplicitElement implicitElement:implicitElements) {
              if (ComparatorUtil.equalsNullable(namespaceQName, implicitElement.getNamespace())) {
                if (!processor.process(implicitElement)) return false;
              }
            }
          }
        }
      }
      if (element instanceof JSPsiElementBase &&
          (emptyImplicitElements || ComparatorUtil.equalsNullable(namespaceQName, ((JSPsiElementBase)element).getNamespace()))) {
        if (!processor.process((JSPsiElementBase)element)) return false;
      }

      // Returning false from any branch stops the index traversal.
      return true;
    };
  }


  @NotNull
  public Collection<JSPsiElementBase> findElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    // No file is given for local matching, so only each element's own qualified name is compared.
    CommonProcessors.CollectProcessor<JSPsiElementBase> collectProcessor = new CommonProcessors.CollectProcessor<>();
    processElementsByQNameIncludingImplicit(qName, scope, collectProcessor);

    return collectProcessor.getResults();
  }

  // Also matches file-local elements of the given file
  @NotNull
  public Collection<JSPsiElementBase> findElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull PsiFile scope) {
    // The file serves both as the search scope and as the file whose elements are matched by
    // namespace plus simple name.
    CommonProcessors.CollectProcessor<JSPsiElementBase> collectProcessor = new CommonProcessors.CollectProcessor<>();
    processElementsByQNameIncludingImplicit(qName, new GlobalSearchScopeWithIdFilter(scope), scope, collectProcessor);

    return collectProcessor.getResults();
  }

  public void processElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull PsiFile scope, @NotNull Processor<JSPsiElementBase> processor) {
    processElementsByQNameIncludingImplicit(qName, new GlobalSearchScopeWithIdFilter(scope), scope, processor);
  }

  public void processElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull GlobalSearchScope scope, @NotNull Processor<JSPsiElementBase> processor) {
    // A null file means no element is matched by namespace plus simple name.
    processElementsByQNameIncludingImplicit(qName, scope, null, processor);
  }

  public void processElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull GlobalSearchScope scope, @Nullable PsiFile fileToIncludeLocal,
                                                      @NotNull Processor<JSPsiElementBase> processor) {
    final Project project = scope.getProject();

    assert project != null;
    if (LOG.isTraceEnabled()) LOG.trace("processElementsByQNameIncludingImplicit: " + qName);
    final IdFilter filter = getFilterFromScope(scope);

    Processor<JSElement> originalProcessor = getProcessorForQNameIncludingImplicit(qName, fileToIncludeLocal, processor);

    // The index is keyed by qName.hashCode(); the wrapped processor does the exact-name filtering.
    StubIndex.getInstance().processElements(
      JSSymbolQualifiedNamesIndex.KEY, qName.hashCode(), project, scope, filter, JSElement.class,
      originalProcessor
    );
  }

  // Inside fileToIncludeLocal, an element's qualified name is rebuilt from its enclosing JS
  // namespace and its simple name. For example, namespace "a.b" with name "C" gives "a.b.C", and
  // no namespace gives just "C". Elsewhere getQualifiedName() is used. Implicit elements found by
  // findElementsByQualifiedName come after the element itself, so one provider can produce several
  // results.
  @NotNull
  private static Processor<JSElement> getProcessorForQNameIncludingImplicit(@NotNull final String qName, @Nullable final PsiFile fileToIncludeLocal, @NotNull final Processor<JSPsiElementBase> processor) {
    return element -> {
      if (element instanceof JSPsiElementBase) {
        String processedElementQName;

        if (fileToIncludeLocal != null && fileToIncludeLocal.equals(element.getContainingFile())) {
          JSQualifiedName ns = ((JSPsiElementBase)element).getJSNamespace().getQualifiedName();
          processedElementQName = ns != null ? ns.getQualifiedName() + "." + element.getName() : element.getName();
        }
        else {
          processedElementQName = ((JSPsiElementBase)element).getQualifiedName();
        }
        if (qName.equals(processedElementQName)) {
          if (!processor.process(((JSPsiElementBase)element))) return false;
        }
      }
      if (element instanceof JSImplicitElementProvider) {
        List<JSImplicitElement> elements = ((JSImplicitElementProvider)element).findElementsByQualifiedName(qName);
        for (JSImplicitElement implicitElement : elements) {
          if (!processor.process(implicitElement)) return false;
        }
      }
      return true;
    };
  }


  @NotNull
  public Collection<JSPsiElementBase> findElementsByNameIncludingImplicit(@NotNull String name, @NotNull GlobalSearchScope scope) {
    // Searches every element kind, not just classes.
    return findElementsByNameIncludingImplicit(name, scope, false);
  }

  @NotNull
  public static Collection<JSPsiElementBase> findElementsByNameIncludingImplicit(@NotNull String name,
                                                                                 @NotNull GlobalSearchScope scope, boolean justClasses) {
    CommonProcessors.CollectProcessor<JSPsiElementBase> collectProcessor = new CommonProcessors.CollectProcessor<>();
    processElementsByNameIncludingImplicit(name, scope, justClasses, collectProcessor);

    return collectProcessor.getResults();
  }

  public static boolean processElementsByNameIncludingImplicit(@NotNull String name,
                                                               @NotNull GlobalSearchScope scope,
                                                               boolean justClasses,
                                                               @NotNull final Processor<? super JSPsiElementBase> processor) {
    // Uses JSSymbolIndex2 as the default name index.
    return processElementsByNameIncludingImplicit(name, scope, justClasses, JSSymbolIndex2.KEY, processor);
  }

  // The index is keyed by the simple name. When justClasses is set, every non-JSClass element is
  // skipped, and so are its implicit elements. Implicit elements are examined only when the
  // element itself was not passed on: a JSPsiElementBase named "foo" is passed, and its implicit
  // "foo" entries are then ignored.
  public static boolean processElementsByNameIncludingImplicit(@NotNull final String name,
                                                               @NotNull GlobalSearchScope scope,
                                                               final boolean justClasses,
                                                               @NotNull StubIndexKey<String, JSElement> indexKey,
                                                               @NotNull final Processor<? super JSPsiElementBase> processor) {

    final Project project = scope.getProject();

    assert project != null;
    if (LOG.isTraceEnabled()) LOG.trace("processElementsByNameIncludingImplicit: " + name);
    final IdFilter filter = getFilterFromScope(scope);

    return StubIndex.getInstance().processElements(indexKey, name, project, scope, filter, JSElement.class, element -> {
      // Checks for cancellation on each element so that long index scans can be interrupted.
      ProgressManager.checkCanceled();
      if (justClasses && !(element instanceof JSClass)) return true;

      if (element instanceof JSPsiElementBase && name.equals(element.getName())) {
        if (!processor.process(((JSPsiElementBase)element))) return false;
      }
      else if (element instanceof JSImplicitElementProvider && !processImplicitElements(name, processor, (JSImplicitElementProvider)element)) {
        return false;
      }
      return true;
    });
  }

  // Passes on the provider's implicit elements whose simple name equals name. Missing indexing
  // data or a null list counts as nothing to do and returns true; returns false as soon as the
  // processor asks to stop.
  public static boolean processImplicitElements(@NotNull String name, @NotNull Processor<? super JSImplicitElement> processor, @NotNull JSImplicitElementProvider element) {
    JSElementIndexingData data = element.getIndexingData();
    Collection<JSImplicitElement> implicitElements = data != null ? data.getImplicitElements():null;

    if (implicitElements != null) {
      for(JSImplicitElement implicitElement:implicitElements) {
        if (name.equals(implicitElement.getName())) {
          if (!processor.process(implicitElement)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  // Returns null for scopes without an IdFilter, leaving the index query unfiltered by file id.
  @Nullable
  protected static IdFilter getFilterFromScope(@NotNull GlobalSearchScope scope) {
    return scope instanceof GlobalSearchScopeWithIdFilter ? ((GlobalSearchScopeWithIdFilter)scope).getFilter() : null;
  }

  // Asks the JSResolveHelper extensions in registration order and takes the first value other than
  // -1; -1 means no helper supplied a timestamp.
  public static long getResolveResultTimestamp(PsiElement element) {
    for (JSResolveHelper helper : JSResolveHelper.EP_NAME.getExtensionList()) {
      long timestamp = helper.getResolveResultTimestamp(element);
      if (timestamp != -1) {
        return timestamp;
      }
    }
    return -1;
  }

}
