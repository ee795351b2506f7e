/*
 * Resolves JavaScript and TypeScript names and walks PSI trees, reading stub trees when they are
 * attached and falling back to the AST otherwise. Local resolution goes resolveLocally →
 * processDeclarationsInScope → getScope, then either JSTreeUtil (AST) or the stub path, which
 * fetches named declarations from JSScopeNamesCache, orders them around the context and walks
 * outward through enclosing scopes until the processor stops. buildStubBasedNamesMap produces the
 * hash-keyed per-scope declaration map of the kind that cache holds. calculateMeaningfulElements
 * follows variables, properties, imports, exports and require calls to the element they finally
 * denote, sharing a visited set to end cycles; calculatePossibleFunctions builds on it to find
 * callable signatures. All members are static and keep no mutable state; only immutable token
 * sets, a comparator and predicates are shared.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.FileASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyReference;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSScopeNamesCache;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSObjectLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.ObjectStubBase;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.indexing.IdFilter;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStubBasedPsiTreeUtil {

  /**
   * Element types collected as candidate declarations by buildStubBasedNamesMap; import/export
   * specifiers, TypeScript import statements and definition expressions are included here and
   * narrowed later by isAcceptableDeclaration.
   */
  static final TokenSet DECLARATIONS_TOKEN_SET = 
    TokenSet.orSet(
      TypeScriptElementTypes.TYPE_MEMBERS,
      JSElementTypes.FUNCTION_DECLARATIONS, 
      JSExtendedLanguagesTokenSetProvider.CLASSES,
      JSExtendedLanguagesTokenSetProvider.VARIABLES, 
      JSExtendedLanguagesTokenSetProvider.MODULES,
      TokenSet.create(JSStubElementTypes.DEFINITION_EXPRESSION, ES6ElementTypes.IMPORT_SPECIFIER, ES6ElementTypes.IMPORT_SPECIFIER_ALIAS,
                      ES6ElementTypes.IMPORTED_BINDING, ES6ElementTypes.EXPORT_SPECIFIER, ES6ElementTypes.EXPORT_SPECIFIER_ALIAS,
                      ES6ElementTypes.EXPORTED_DEFAULT_BINDING, TypeScriptElementTypes.IMPORT_STATEMENT, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS));
  /**
   * Used as the stopAt set in findReturnedExpressions so the return statements of nested functions
   * are not credited to the outer function.
   */
  private static final TokenSet FUNCTIONS_TOKEN_SET =
    TokenSet.orSet(
      JSElementTypes.FUNCTION_DECLARATIONS, 
      JSElementTypes.FUNCTION_EXPRESSIONS
    );
  /**
   * Target set for finding return statements through the stub tree.
   */
  private static final TokenSet RETURN_STATEMENT_TOKEN_SET = TokenSet.create(JSStubElementTypes.RETURN_STATEMENT);

/* ================================ Main Functionality =========================== */

  @Nullable
  public static PsiElement resolveLocally(@NotNull String name, @NotNull PsiElement context) {
    // Passes includeDefinitions as true, unlike the other overloads in this group, which pass
    // false.
    return resolveLocally(name, context, true);
  }

  @Nullable
  public static PsiElement resolveLocally(@NotNull String name, @NotNull PsiElement context, boolean includeDefinitions) {
      // qualified names are not resolved locally
      if (name.contains(".")) {
        return null;
      }
      // In the stub path the innermost scope is visited first, and inside a scope the declarations
      // before the context come nearest-first, so the first match this processor sees is the
      // closest preceding one.
      JSFindFirstResolveProcessor processor = new JSFindFirstResolveProcessor(name, includeDefinitions);
      processDeclarationsInScope(context, processor, true /* we need to walk up scopes for ES6 block scopes local resolve */ );
      return processor.getResult();
  }

  @NotNull
  public static List<PsiElement> resolveLocallyWithMergedResults(@NotNull String name, @NotNull PsiElement context) {
    // Unlike resolveLocally(name, context), this default passes includeDefinitions as false.
    return resolveLocallyWithMergedResults(name, context, false);
  }

  @NotNull
  public static List<PsiElement> resolveLocallyWithMergedResults(@NotNull String name, @NotNull PsiElement context, boolean includeDefinitions) {
    // qualified names are not resolved locally
    if (name.contains(".")) {
      return Collections.emptyList();
    }
    // The merge processor gathers matches rather than keeping only the first; it uses the same
    // outward scope walk as resolveLocally.
    JSMergeResolveProcessor processor = new JSMergeResolveProcessor(name, includeDefinitions);
    processDeclarationsInScope(context, processor, true /* we need to walk up scopes for ES6 block scopes local resolve */ );
    return processor.getResults();
  }

  /**
   * Returns false only when the processor asked to stop, and true otherwise, including when no
   * enclosing scope exists.
   */
  public static boolean processDeclarationsInScope(@NotNull PsiElement context, @NotNull PsiScopeProcessor processor, boolean includeParentScopes) {
    // During completion the context may sit in a copied file; mapping it to the original element
    // lets the walk read the real file's stubs and scope cache, and coalesce keeps the context
    // when no original exists.
    context = ObjectUtils.coalesce(CompletionUtilCoreImpl.getOriginalElement(context), context);
    JSElement scope = getScope(context);
    if (scope == null) {
      return true;
    }
    // Only a JSResolveProcessor reports a name; null means every declared name in the scope is
    // offered to the processor.
    String name = (processor instanceof JSResolveProcessor) ? ((JSResolveProcessor)processor).getName() : null;
    // The choice is made once from the innermost scope; both branches then walk outer scopes
    // themselves.
    if (!hasStub(scope)) {
      return JSTreeUtil.processDeclarationsInScope(context, scope, processor, name, includeParentScopes);
    }
    return processDeclarationsInScopeStubBased(context, scope, processor, name, includeParentScopes);
  }

  @Nullable
  private static JSElement getScope(@NotNull PsiElement context) {
    // Non-strict, so a context that is itself a scope element is its own scope.
    PsiElement scope = getContextOfType(context, JSTreeUtil.ScopeTypesHolder.SCOPE_TYPES, false);
    // A TypeScript interface is swapped for its body element, so declarations are looked up in the
    // body that holds the members.
    return scope instanceof TypeScriptInterface ? ((TypeScriptInterface)scope).getBody() : (JSElement)scope;
  }

  /**
   * True only when stub data is attached right now, either to a stub-based element or as a file's
   * stub tree; this decides between the stub path and the AST path.
   */
  private static boolean hasStub(@NotNull PsiElement scope) {
    return (scope instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)scope).getStub() != null ||
            scope instanceof PsiFileImpl && ((PsiFileImpl)scope).getStubTree() != null);
  }

  /**
   * Broader than hasStub: an element counts even with no stub loaded, as long as its element type
   * would create a stub for its node.
   */
  public static boolean isStubBased(@NotNull PsiElement element) {
    return element instanceof StubBasedPsiElementBase && 
           (((StubBasedPsiElementBase)element).getGreenStub() != null ||
            ((StubBasedPsiElementBase)element).getElementType().shouldCreateStub(element.getNode()));
  }

  /**
   * Walks from the given scope outward with strict getContextOfType, stopping after a file or
   * embedded content and after the first scope when includeParentScopes is false.
   */
  private static boolean processDeclarationsInScopeStubBased(@NotNull PsiElement context, @NotNull JSElement scope,
                                                             @NotNull PsiScopeProcessor processor, @Nullable String name,
                                                             boolean includeParentScopes) {
    for (; scope != null; scope = (JSElement)getContextOfType(scope, JSTreeUtil.ScopeTypesHolder.SCOPE_TYPES, true)) {
      if (!processDeclarationsInScopeStubBased(context, scope, processor, name)) return false;
      if (!includeParentScopes || (scope instanceof PsiFile || scope instanceof JSEmbeddedContent)) {
        break;
      }

      // The scope just searched becomes the context for the next outer scope, so outer
      // declarations are ordered relative to the inner scope's position; e.g. for a function
      // inside a file, file-level declarations before that function are tried first,
      // nearest-first.
      context = scope;
    }
    return true;
  }

  /**
   * Feeds each candidate to the processor with a fresh ResolveState and stops at the first false.
   */
  private static boolean processDeclarationsInScopeStubBased(@NotNull PsiElement context, 
                                                      @NotNull JSElement scope, 
                                                      @NotNull PsiScopeProcessor processor, 
                                                      @Nullable String name) {
    List<JSElement> elements;
    // When the context is the scope itself there is no position to order around, so the by-name
    // cache lookup is used directly; otherwise candidates are reordered around the context.
    elements = scope == context && name != null 
               ? JSScopeNamesCache.findNamedElementsInStubScope(name, scope)
               : findElementsInStubScopeWithContext(context, scope, name);

    for (PsiElement element : elements) {
      if (!processor.execute(element, ResolveState.initial())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects declarations under the scope without descending into nested scope elements
   * (SCOPE_ELEMENTS is the stopAt set), then keys each accepted one by String.hashCode of its
   * name; different names can share a key, so readers must compare names again, as
   * findElementsInStubScopeWithContext does.
   */
  @NotNull
  public static TIntObjectHashMap<Object> buildStubBasedNamesMap(@NotNull PsiElement scope) {
    TIntObjectHashMap<Object> defs = new TIntObjectHashMap<>();

    List<PsiElement> declarations = new ArrayList<>();
    // The out-reference for the before-context count is null, so no position is recorded here.
    addDescendantsRecursively(
      scope, DECLARATIONS_TOKEN_SET, JSExtendedLanguagesTokenSetProvider.SCOPE_ELEMENTS, scope, null, declarations);

    for (PsiElement declaration : declarations) {
      String name = extractName(declaration);
      if (name != null && isAcceptableDeclaration(declaration)) {
        JSScopeNamesCache.addElementCompact(defs, (JSElement)declaration, name.hashCode());
      }
    }

    return defs;
  }

  /**
   * Returns matching declarations with those before the context first, nearest-first, then the
   * rest in order; this assumes the cached list is sorted in TEXT_OFFSET_COMPARATOR order, since
   * binary search relies on it.
   */
  @NotNull
  private static List<JSElement> findElementsInStubScopeWithContext(@NotNull PsiElement context, 
                                                             @NotNull JSElement scope,
                                                             @Nullable String name) {
    List<JSElement> declarations = JSScopeNamesCache.getNamedElementsInScope(scope, name, true);
    List<JSElement> result = ContainerUtil.newSmartList();
    int declarationsBeforeContext = 0;
    if (name != null && declarations.size() > 1) {
      // Reordering is skipped for a null name or for fewer than two candidates, where order would
      // not change which match comes first.
      declarationsBeforeContext = Collections.binarySearch(declarations, context, TEXT_OFFSET_COMPARATOR);
      if (declarationsBeforeContext < 0) {
        // Converts binarySearch's negative insertion result; e.g. with context between the 2nd and
        // 3rd of four declarations the search returns -3, giving 2 declarations before the
        // context.
        declarationsBeforeContext = - declarationsBeforeContext - 1;
      }
    }
    for (int i = 0; i < declarations.size(); i++) {
      // Indices below the split are read backwards: with four declarations and a split of 2 the
      // visiting order is 1, 0, 2, 3, so the nearest earlier declaration is tried first.
      JSElement declaration = declarations.get(i < declarationsBeforeContext ? (declarationsBeforeContext - 1 - i) : i);
      String extractedName = extractName(declaration);
      // The name check also removes entries that share only a hash key with the requested name.
      if ((name == null || name.equals(extractedName)) && isAcceptableDeclaration(declaration)) {
        result.add(declaration);
      }
    }

    return result;
  }

  /**
   * Accepts named declarations only; definition expressions are tested first because their
   * namespace rule must apply before the generic named-element case.
   */
  private static boolean isAcceptableDeclaration(@NotNull PsiElement declaration) {
    if (declaration instanceof JSDefinitionExpression) {
      // ignore TS 'namespace Foo.Bar {}'
      JSDefinitionExpression definitionExpression = (JSDefinitionExpression)declaration;
      return definitionExpression.getNamespace() == null;
    }

    if (declaration instanceof ES6ImportExportSpecifier) {
      // ignore 'import { foo as bar }' and 'export { foo as bar }'
      return ((ES6ImportExportSpecifier)declaration).getAlias() == null;
    }

    // Any other named element is accepted; elements that are neither named nor one of the kinds
    // above are rejected.
    if (declaration instanceof JSNamedElement) {
      return true;
    }

    return false;
  }

  @Nullable
  private static String extractName(@NotNull PsiElement declaration) {
    if (declaration instanceof JSDefinitionExpression) {
      JSDefinitionExpression definitionExpression = (JSDefinitionExpression)declaration;
      return definitionExpression.getName();
    }

    if (declaration instanceof JSNamedElement) {
      return ((JSNamedElement)declaration).getName();
    }

    if (declaration instanceof ES6ImportExportSpecifier) {
      return ((ES6ImportExportSpecifier)declaration).getDeclaredName();
    }

    return null;
  }
  
  /**
   * Orders by stub id when both elements have green object stubs, so ordering can come from stub
   * data alone; otherwise falls back to text offsets, and mixed pairs always use offsets.
   */
  private static final Comparator<PsiElement> TEXT_OFFSET_COMPARATOR = (a, b) -> {
    if (a instanceof StubBasedPsiElementBase && b instanceof StubBasedPsiElementBase) {
      StubElement aStub = ((StubBasedPsiElementBase)a).getGreenStub();
      StubElement bStub = ((StubBasedPsiElementBase)b).getGreenStub();
      if (aStub instanceof ObjectStubBase && bStub instanceof ObjectStubBase) {
        return Integer.compare(((ObjectStubBase)aStub).getStubId(), ((ObjectStubBase)bStub).getStubId());
      }
    }
    return Integer.compare(a.getTextOffset(), b.getTextOffset());
  };
  
  /* ================================ Main Functionality =========================== */
  
/* ================================= common util ================================ */

  @Nullable
  public static PsiElement getContextOfType(@NotNull PsiElement element, @NotNull TokenSet types, boolean strict) {
    // A file has no context to step to, so a strict query on a file returns null at once.
    if (strict && element instanceof PsiFile) {
      return null;
    }
    // Strict mode starts from the context, so the element itself is never returned.
    if (strict) {
      element = element.getContext();
    }
    if (element == null) {
      return null;
    }
    // The stub walk is used when the start element has a stub; otherwise the AST walk starts from
    // its node.
    StubElement stub = element instanceof StubBasedPsiElementBase 
                       ? ((StubBasedPsiElementBase)element).getStub() 
                       : element instanceof  PsiFileImpl ? ((PsiFileImpl)element).getStub() : null;
    if (stub != null) {
      for(; stub != null; stub = stub.getParentStub()) {
        PsiElement psi = stub.getPsi();
        // The file stub is the root, so the walk ends here either way: the file is returned only
        // if its own type is in the set.
        if(stub instanceof PsiFileStub) {
          return types.contains(((PsiFileStub)stub).getType()) ? psi : null;
        }
        if(types.contains(stub.getStubType())) {
          return psi;
        }
      }
    } else {
      // The first iteration tests the starting node itself; later ones jump straight to the
      // nearest ancestor of a wanted type via TreeUtil.findParent.
      for (ASTNode node = element.getNode(); node != null; node = TreeUtil.findParent(node, types)) {
        if (types.contains(node.getElementType())) {
          return node.getPsi();
        }
        // Reaching the file node without a match means no enclosing element of the requested types
        // exists.
        if (node instanceof FileASTNode) {
          return null;
        }
      }
    }
    return null;
  }

  @Nullable
  public static PsiElement resolveReferenceLocally(@NotNull PsiPolyVariantReference reference, @Nullable String referenceName) {
    // Without a name there is nothing to look up, so null is returned before any walk.
    if (referenceName == null) {
      return null;
    }
    PsiElement element = reference.getElement();

    // Definitions are excluded (false) in this lookup and in the retry below.
    PsiElement localElement = resolveLocally(referenceName, element, false);
    if (localElement == null) {
      PsiFile file = element.getContainingFile();
      // On a miss, retries from the context that JSResolveUtil reports for the containing file, if
      // any.
      PsiElement context = JSResolveUtil.getContext(file);
      if (context != null) {
        localElement = resolveLocally(referenceName, context, false);
      }
    }
    return localElement;
  }

  @NotNull
  public static <T extends PsiElement> Collection<T> findDescendants(@NotNull PsiElement element, @NotNull IStubElementType<?, T> elementType) {
    // Wraps a single stub element type into a token set; no stop set, so the whole subtree is
    // searched.
    return findDescendants(element, TokenSet.create(elementType));
  }

  @NotNull
  public static <T extends PsiElement> Collection<T> findDescendants(@NotNull PsiElement element, @NotNull TokenSet elements) {
    // An empty stopAt set means every branch is descended.
    return findDescendants(element, elements, TokenSet.EMPTY);
  }

  @NotNull
  public static <T extends PsiElement> List<T> findDescendants(@NotNull PsiElement element,
                                                               @NotNull TokenSet elements,
                                                               @NotNull TokenSet stopAt) {
    // Results come in pre-order; an element that is both a target and in stopAt is added but not
    // descended into.
    ArrayList<T> result = new ArrayList<>();
    addDescendantsRecursively(element, elements, stopAt, null, null, result);
    return result;
  }
  
  /**
   * Only files, stub-based elements and lazily parsed elements are searched; any other container
   * adds nothing.
   */
  private static <T extends PsiElement> void addDescendantsRecursively(@NotNull PsiElement container,
                                                                @NotNull TokenSet targetElements,
                                                                @NotNull TokenSet stopAt,
                                                                @Nullable PsiElement context,
                                                                @Nullable Ref<Integer> outTargetElementsBeforeContext,
                                                                Collection<T> out) {
    if (!(container instanceof PsiFileImpl) && !(container instanceof StubBasedPsiElementBase) &&
        !(container instanceof LazyParseablePsiElement)) {
      return;
    }
    
    StubElement<?> stub = 
      container instanceof PsiFileImpl 
      ? ((PsiFileImpl)container).getStub() 
      : container instanceof StubBasedPsiElementBase? ((StubBasedPsiElementBase)container).getStub() : null;
    if (stub != null) {
      List<StubElement> stubs = stub.getChildrenStubs();
      for (StubElement child : stubs) {
        PsiElement psi = child.getPsi();
        if (psi == context && outTargetElementsBeforeContext != null) {
          // Records how many targets precede the context, i.e. the index the context would take
          // among the results.
          outTargetElementsBeforeContext.set(out.size());
        }
        IStubElementType type = child.getStubType();
        if (targetElements.contains(type)) {
          out.add((T)psi);
        }
        // Recursing on the child's PSI lets the next call use that child's stub, keeping the walk
        // on stubs while they exist.
        if (!stopAt.contains(type)) {
          addDescendantsRecursively(psi, targetElements, stopAt, context, outTargetElementsBeforeContext, out);
        }
      }
    }
    else {
      // Without a stub the whole remaining subtree is walked on the AST, with the context
      // converted to its node so position counting still works.
      addDescendantsRecursively(container.getNode(), targetElements, stopAt, context != null ? context.getNode() : null, outTargetElementsBeforeContext, out);
    }
  }
  
  /**
   * Visits every child node, including whitespace and tokens, since the AST has no stub filtering.
   */
  private static <T extends PsiElement> void addDescendantsRecursively(@NotNull ASTNode container,
                                                                 @NotNull TokenSet targetElements,
                                                                 @NotNull TokenSet stopAt,
                                                                 @Nullable ASTNode context,
                                                                 @Nullable Ref<Integer> outTargetElementsBeforeContext,
                                                                 Collection<T> out) {
   for (ASTNode child = container.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child == context && outTargetElementsBeforeContext != null) {
        outTargetElementsBeforeContext.set(out.size());
      }
      IElementType type = child.getElementType();
      if (targetElements.contains(type)) {
        out.add((T)child.getPsi());
      }
      if (!stopAt.contains(type)) {
        addDescendantsRecursively(child, targetElements, stopAt, context, outTargetElementsBeforeContext, out);
      }
    }
  }

  @Nullable
  public static JSDocComment findDocComment(@NotNull PsiElement element) {
    JSDocComment candidate = null;
    // With a stub attached the stub lookup is used; the AST path below accepts only JSDoc comments
    // among what JSDocumentationUtils finds.
    if (element instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)element).getStub() != null) {
      candidate = findOwnDocCommentForStub((StubBasedPsiElementBase)element);
    } 
    else {
      PsiComment docComment = JSDocumentationUtils.findDocComment(element);
      if (docComment instanceof JSDocComment) {
        candidate = (JSDocComment)docComment;
      }
    }
    // Both paths end with the same mayRelateTo check, so a nearby comment that does not describe
    // the element yields null.
    if (candidate != null && JSDocumentationUtils.mayRelateTo(candidate, element)) {
      return candidate;
    }
    return null;
  }
  
  /**
   * Same as findDocComment except that the AST path asks JSDocumentationUtils for the element's
   * own doc comment only.
   */
  @Nullable
  public static JSDocComment findOwnDocComment(@NotNull PsiElement element) {
    JSDocComment candidate = null;
    if (element instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)element).getStub() != null) {
      candidate = findOwnDocCommentForStub((StubBasedPsiElementBase)element);
    } 
    else {
      JSDocComment docComment = JSDocumentationUtils.findOwnDocComment(element);
      if (docComment != null) {
        candidate = docComment;
      }
    }
    if (candidate != null && JSDocumentationUtils.mayRelateTo(candidate, element)) {
      return candidate;
    }
    return null;
  }

  /**
   * Finds a doc comment through stub children and siblings: a definition expression takes the
   * comment stub just before its enclosing statement, a variable takes its own doc comment child
   * or else that of its var statement, and other elements take their own doc comment child.
   */
  @Nullable
  private static JSDocComment findOwnDocCommentForStub(@NotNull StubBasedPsiElementBase<?> element) {
    if (element instanceof JSDefinitionExpression) {
      // comment is attached to statement
      PsiElement context = ((JSDefinitionExpression)element).getContext();
      if (context != null) {
        // getPrevSibling uses stub siblings when the statement has a stub, so non-stub nodes such
        // as whitespace between comment and statement are skipped.
        PsiElement prevSibling = getPrevSibling(context);
        if (prevSibling instanceof JSDocComment) {
          return (JSDocComment)prevSibling;
        }
      }
      return null;
    }
    if (element instanceof JSVariable) {
      JSDocComment varChild = (JSDocComment)element.getStubOrPsiChild(JSStubElementTypes.DOC_COMMENT);
      if (varChild != null) {
        return varChild;
      }
      PsiElement context = element.getContext();
      // The declaration's comment may sit on the whole var statement rather than on the variable,
      // so the lookup below is repeated on the statement.
      if (context instanceof JSVarStatement && context instanceof StubBasedPsiElementBase) {
        // retry below with context
        element = (StubBasedPsiElementBase<?>)context;
      }
    }
    return (JSDocComment)element.getStubOrPsiChild(JSStubElementTypes.DOC_COMMENT);
  }
  
  @Nullable
  public static PsiElement getNextSibling(@NotNull PsiElement element) {
    // With a stub, the result is the next stub sibling, skipping nodes without stubs; without one
    // it is the plain PSI sibling, which may be whitespace.
    if (element instanceof StubBasedPsiElementBase) {
      StubElement stub = ((StubBasedPsiElementBase)element).getStub();
      if (stub != null) {
        StubElement prevSibling = StubTreeUtil.getNextSibling(stub);
        return prevSibling != null ? prevSibling.getPsi() : null; 
      }
    }
    return element.getNextSibling();
  }

  @Nullable
  public static PsiElement getPrevSibling(@NotNull PsiElement element) {
    // Mirror of getNextSibling: stub siblings when a stub exists, plain PSI siblings otherwise.
    if (element instanceof StubBasedPsiElementBase) {
      StubElement stub = ((StubBasedPsiElementBase)element).getStub();
      if (stub != null) {
        StubElement prevSibling = StubTreeUtil.getPrevSibling(stub);
        return prevSibling != null ? prevSibling.getPsi() : null; 
      }
    }
    return element.getPrevSibling();
  }

  /**
   * Finds all returned expressions for passed function that implement provided classes
   */
  @NotNull
  public static <T extends JSExpression> Collection<T> findReturnedExpressions(@NotNull JSFunction function,
                                                                               final Class<? extends T>... classes) {
    List<JSExpression> candidates = findReturnedExpressions(function);
    // Keeps only expressions that are instances of at least one given class; the cast to T rests
    // on that filter.
    return candidates.stream().filter(c -> PsiTreeUtil.instanceOf(c, classes)).map(c -> (T)c).collect(Collectors.toList());
  }
  
  @NotNull
  public static List<JSExpression> findReturnedExpressions(@NotNull JSFunction function) {
    final List<JSExpression> candidates = new SmartList<>();
    // The stub path reads the expression stubs under return statements; the AST path walks the
    // body.
    if (function.getStub() != null) {
      List<? extends StubBasedPsiElement<?>> candidateParents;
      if (function.isShorthandArrowFunction()) {
        // A shorthand arrow function has no return statement, so the function's own expression
        // child stubs are the returned values.
        candidateParents = Collections.singletonList(function);
      }
      else {
        // Return statements inside nested function declarations or expressions are skipped because
        // those types are the stop set.
        candidateParents = findDescendants(function, RETURN_STATEMENT_TOKEN_SET, FUNCTIONS_TOKEN_SET);
      }
      for (StubBasedPsiElement<?> statement : candidateParents) {
        StubElement<?> returnStub = statement.getStub();
        // A return statement without a stub contributes nothing, and only child stubs that are
        // expressions are kept.
        if (returnStub != null) {
          List<StubElement> childrenStubs = returnStub.getChildrenStubs();
          for (StubElement childrenStub : childrenStubs) {
            PsiElement psi = childrenStub.getPsi();
            if (psi instanceof JSExpression) {
              candidates.add((JSExpression)psi);
            }
          }
        }
      }
    } 
    else {
      // For an arrow function with an expression body that body is the single result, with
      // parentheses removed.
      JSExpression expression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function);
      expression = JSUtils.unparenthesize(expression);
      if (expression != null) {
        candidates.add(expression);
      }
      else {
        function.acceptChildren(
          new JSRecursiveWalkingElementVisitor() {

            // Left empty so the walker does not enter nested functions and take their returns as
            // the outer function's.
            @Override
            public void visitJSFunctionExpression(JSFunctionExpression node) {
            }

            @Override
            public void visitJSFunctionDeclaration(JSFunction node) {
            }

            @Override
            public void visitJSReturnStatement(JSReturnStatement node) {
              JSExpression expression = node.getExpression();
              // A bare return adds nothing.
              if (expression != null) {
                candidates.add(expression);
              }
            }
          }
        );
      }
    }
    return candidates;
  }

  @Nullable
  public static PsiElement getStubOrPsiChild(@NotNull StubBasedPsiElementBase element, @NotNull TokenSet filter) {
    // No stop set: the first direct child matching the filter is returned.
    return getStubOrPsiChild(element, filter, TokenSet.EMPTY);
  }

  @Nullable
  public static PsiElement getStubOrPsiChild(@NotNull StubBasedPsiElementBase<?> element,
                                             @NotNull TokenSet filter,
                                             @NotNull TokenSet stopAt) {
    // Scans direct children in order; a child in stopAt met before any match ends the scan with
    // null; the stub path only sees children that have stubs, the AST path sees every node.
    StubElement<?> stub = element.getStub();
    if (stub != null) {
      List<StubElement> childrenStubs = stub.getChildrenStubs();
      for (StubElement childStub : childrenStubs) {
        IStubElementType stubType = childStub.getStubType();
        if (filter.contains(stubType)) {
          return childStub.getPsi();
        }
        else if (stopAt.contains(stubType)) {
          return null;
        }
      }
    }
    else {
      for (ASTNode child = element.getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
        IElementType elementType = child.getElementType();
        if (filter.contains(elementType)) {
          return child.getPsi();
        }
        else if (stopAt.contains(elementType)) {
          return null;
        }
      }
    }
    return null;
  }
  
  public static PsiElement[] getChildrenByType(JSElement element, TokenSet type) {
    // The stub path applies only to JS files and JS stub elements that currently have a stub; all
    // other cases fall through to the AST children.
    if ((element instanceof JSFileImpl) || (element instanceof JSStubElementImpl)) {
      StubElement stub =
        (element instanceof JSFileImpl) ? ((JSFileImpl)element).getStub() : ((JSStubElementImpl)element).getStub();

      if (stub != null) {
        // The stub lookup builds its array with JSElement.ARRAY_FACTORY, so the runtime array type
        // is JSElement[].
        return stub.getChildrenByType(type, JSElement.ARRAY_FACTORY);
      }
    }

    ASTNode[] children = element.getNode().getChildren(type);
    PsiElement[] result = new PsiElement[children.length];
    for(int i = 0; i < children.length; ++i) {
      result[i] = children[i].getPsi();
    }
    return result;
  }

  /* ================================= common util ================================ */

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult) {
    // Defaults: no visited set and no stop predicates.
    return calculateMeaningfulElement(resolveResult, null);
  }

  @NotNull
  public static Collection<PsiElement> calculateMeaningfulElements(@NotNull PsiElement resolveResult) {
    // Defaults: no visited set, and predicates that never stop.
    return calculateMeaningfulElements(resolveResult, null, x -> false, x -> false);
  }

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult, @Nullable Set<? super PsiElement> visited) {
    // Adds a stopAt that never matches.
    return calculateMeaningfulElement(resolveResult, visited, x -> false);
  }

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult,
                                                      @Nullable Set<? super PsiElement> visited,
                                                      @NotNull Predicate<? super PsiElement> stopAt) {
    // Adds a stopBefore that never matches.
    return calculateMeaningfulElement(resolveResult, visited, stopAt, x -> false);
  }
  
  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult, 
                                                      @Nullable Set<? super PsiElement> visited, 
                                                      @NotNull Predicate<? super PsiElement> stopAt,
                                                      @NotNull Predicate<? super PsiElement> stopBefore) {
    // Collapses the multi-result walk to one element; with more than one result the starting
    // element is returned unchanged.
    Collection<PsiElement> elements = calculateMeaningfulElements(resolveResult, visited, stopAt, stopBefore);
    if (elements.size() > 1) {
      // we don't support multi-resolve
      return resolveResult;
    }
    
    PsiElement element = ContainerUtil.getFirstItem(elements);
    return element == null ? resolveResult : element;
  }
  
  @NotNull
  public static Collection<PsiElement> calculateMeaningfulElements(@NotNull PsiElement resolveResult, 
                                                            @Nullable Set<? super PsiElement> visited, 
                                                            @NotNull Predicate<? super PsiElement> stopAt,
                                                            @NotNull Predicate<? super PsiElement> stopBefore) {
    // stopAt is tested before the visited check, so a matching element is returned as is even if
    // seen before.
    if (stopAt.test(resolveResult)) return ContainerUtil.createMaybeSingletonList(resolveResult);

    // A repeated element ends the chain at itself, which breaks cycles such as const a = b; const
    // b = a;.
    if (visited != null && !visited.add(resolveResult)) {
      return ContainerUtil.createMaybeSingletonList(resolveResult);
    }

    String initializerReference = null;
    Collection<PsiElement> referencedElements = ContainerUtil.newSmartList();
    boolean referencedViaExportAssignment = false;
    if (resolveResult instanceof JSVariable) {
      JSExpression initializer = ((JSVariable)resolveResult).getInitializerOrStub();
      if (initializer instanceof JSReferenceExpression) {
        // Example: for const b = a; starting at b, the reference a resolves to variable a, which
        // is followed below; with nothing further to resolve from a, the result is [a].
        Collection<PsiElement> elements = JSResolveResult.resolveReference((JSReferenceExpression)initializer);
        if (!elements.isEmpty()) {
          referencedElements.addAll(elements);
        }
      }
      else if (initializer instanceof JSCallExpression && ((JSCallExpression)initializer).isRequireCall()) {
        referencedElements.addAll(getRequireCallReferencedElement((JSCallExpression)initializer));
      }
      else if (initializer instanceof JSCallExpression &&
               JSGclReferenceContributor.isGoogRequireCall(((JSCallExpression)initializer).getStubSafeMethodExpression())) {
        JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference((JSCallExpression)initializer);
        if (reference != null) {
          referencedElements.addAll(JSResolveResult.resolveReference(reference));
        }
      }
      else if (initializer instanceof JSCallExpression) {
        initializer = ((JSCallExpression)initializer).getStubSafeMethodExpression();
        initializer = JSUtils.unparenthesize(initializer);
        // we want to handle IIFE
        if (initializer instanceof JSFunctionExpression) {
          Collection<JSFunctionExpression> returnedExpressions =
            findReturnedExpressions((JSFunctionExpression)initializer, JSFunctionExpression.class);
          referencedElements.addAll(returnedExpressions);
        }
      }

      // The initializer text is kept as a fallback name only when it passes as a valid property
      // name.
      String initializerText = ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText();
      if (initializerText != null && JSSymbolUtil.isValidPropertyName(initializerText)) {
        initializerReference = initializerText;
      }
      PsiElement parent = resolveResult.getParent();
      // A destructured variable is followed through its property reference, but only when nothing
      // else resolved.
      if (parent instanceof JSDestructuringProperty && referencedElements.isEmpty()) {
        PsiReference reference = parent.getReference();
        if (reference instanceof JSDestructuringPropertyReference) {
          referencedElements.addAll(JSResolveResult.resolveReference((JSDestructuringPropertyReference)reference));
        }
      }
    } 
    else if (resolveResult instanceof JSProperty) {
      // A getter whose return type comes from a require call is followed to the required module;
      // other properties offer their initializer reference name instead.
      if (((JSProperty)resolveResult).isGetProperty() && resolveResult instanceof JSFunction) {
        JSType type = ((JSFunction)resolveResult).getReturnType();
        if (type instanceof JSRequireCallExpressionType) {
          referencedElements.addAll(resolveRequireCallReference(resolveResult, ((JSRequireCallExpressionType)type).getReferencedModule()));
        }
      }
      else {
        initializerReference = ((JSProperty)resolveResult).getInitializerReference();
      }
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      initializerReference = ((JSDefinitionExpression)resolveResult).getInitializerReference();
    }
    else if (resolveResult instanceof TypeScriptImportStatement) {
      Collection<? extends PsiElement> importElements = ((TypeScriptImportStatement)resolveResult).findReferencedElements();
      referencedElements.addAll(importElements);
    }
    else if (resolveResult instanceof ES6ImportExportSpecifierAlias) {
      PsiElement element = ((ES6ImportExportSpecifierAlias)resolveResult).findAliasedElement();
      ContainerUtil.addIfNotNull(referencedElements, element);
    }
    else if (resolveResult instanceof ES6ImportedExportedDefaultBinding) {
      Collection<PsiElement> elements = ((ES6ImportedExportedDefaultBinding)resolveResult).findReferencedElements();
      referencedElements.addAll(elements);
    }
    else if (resolveResult instanceof JSExportAssignment) {
      initializerReference = ((JSExportAssignment)resolveResult).getInitializerReference();
      // With no name to resolve, the export assignment's own element is taken directly.
      if (initializerReference == null) {
        ContainerUtil.addIfNotNull(referencedElements, ((JSExportAssignment)resolveResult).getStubSafeElement());
      }
      referencedViaExportAssignment = true;
    }

    if (initializerReference != null && referencedElements.isEmpty()) {
      // we need to find variable resolve - either in previous statements, or in ancestor scope
      // consider const a = 10; const b = a;
      // consider const a = 10; function usage() { const b = a; }
      PsiElement localResolved = resolveLocally(initializerReference, resolveResult);
      if (localResolved != null) {
        // Through an export assignment, a TypeScript function is followed only if it has exactly
        // one signature; e.g. export = f with two overload signatures keeps the chain at the
        // export assignment.
        if (!referencedViaExportAssignment
            || !(localResolved instanceof TypeScriptFunction)
            || TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)localResolved).size() == 1) {
          ContainerUtil.addIfNotNull(referencedElements, localResolved);
        }
      }
    }

    if (referencedElements.isEmpty()) {
      // Nothing to follow: the element is its own meaning.
      return ContainerUtil.createMaybeSingletonList(resolveResult);
    }

    List<PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement element : referencedElements) {
      if (visited == null) {
        // Created lazily so all recursive steps below share one set even when the caller passed
        // null.
        visited = new THashSet<>();
      }
      if (stopBefore.test(element)) {
        // Hitting stopBefore on any referenced element discards results already gathered for
        // earlier ones and returns only the current element.
        return ContainerUtil.createMaybeSingletonList(resolveResult);
      }
      result.addAll(calculateMeaningfulElements(element, visited, stopAt, stopBefore));
    }
    return result;
  }

  @NotNull
  public static PsiElement calculateTargetElement(@NotNull PsiElement resolveResult) {
    // Follows the chain until an element that is neither an import-like binding nor a CommonJS
    // export definition.
    return calculateMeaningfulElement(resolveResult, null, IS_TARGET);
  }

  @NotNull
  public static PsiElement calculateTargetElementForHighlighting(@NotNull PsiElement resolveResult) {
    // Uses the highlighting predicates so the chain stops at targets whose kind can be highlighted
    // and never steps into a plain parameter.
    return calculateMeaningfulElement(resolveResult, null, SEMANTIC_HIGHLIGHTING_STOP_AT, SEMANTIC_HIGHLIGHTING_STOP_BEFORE);
  }

  /**
   * True for elements that end the search: false for require-initialized variables, import
   * statements, import/export aliases, default bindings and export assignments, and for CommonJS
   * export definitions.
   */
  private static final Predicate<PsiElement> IS_TARGET = element -> {
    boolean isImport = false;
    if (element instanceof JSVariable) {
      JSExpression initializer = JSDestructuringUtil.getNearestInitializerStubSafely((JSVariable)element);
      isImport = initializer instanceof JSCallExpression && ((JSCallExpression)initializer).isRequireCall();
    }
    else if (element instanceof TypeScriptImportStatement ||
             element instanceof ES6ImportExportSpecifierAlias ||
             element instanceof ES6ImportedExportedDefaultBinding ||
             element instanceof JSExportAssignment) {
      isImport = true;
    }

    if (isImport) {
      return false;
    }

    boolean isExport = false;
    // Only definition expressions and shorthand ES6 properties are checked against the CommonJS
    // export namespaces.
    if (element instanceof JSDefinitionExpression ||
        element instanceof ES6Property && ((ES6Property)element).isShorthanded()) {
      JSQualifiedName name = ((JSElementBase)element).getJSNamespace().getQualifiedName();
      isExport = CommonJSUtil.isExportNamespace(name);
    }

    return !isExport;
  };

  /**
   * Stops where IS_TARGET does, except at properties that merely refer to another name, which are
   * followed further.
   */
  private static final Predicate<PsiElement> SEMANTIC_HIGHLIGHTING_STOP_AT = element -> {
    if (!IS_TARGET.test(element)) {
      return false;
    }
    if (element instanceof JSProperty && ((JSProperty)element).getInitializerReference() != null) {
      return false;
    }
    return true;
  };

  private static final Predicate<PsiElement> SEMANTIC_HIGHLIGHTING_STOP_BEFORE = element -> {
    // Parameters that are not TypeScript field parameters are never entered; the element referring
    // to them is kept instead.
    return element instanceof JSParameter && !TypeScriptPsiUtil.isFieldParameter((JSParameter)element);
  };


  @NotNull
  private static Collection<PsiElement> getRequireCallReferencedElement(JSCallExpression initializer) {
    // The module path comes from the call's only literal; with none or several literals there is
    // no path and the result is empty.
    JSLiteralExpression argument = findRequireCallArgument(initializer);
    String referencePath = argument != null ? argument.getSignificantValue() : null;
    if (referencePath == null) {
      return ContainerUtil.emptyList();
    }
    return resolveRequireCallReference(initializer, StringUtil.unquoteString(referencePath));
  }

  /**
   * Resolves a module name to what it exports: for each resolved file, AMD contexts use the file's
   * default AMD module's return value, and other contexts use the file's exported elements.
   */
  @NotNull
  private static Collection<PsiElement> resolveRequireCallReference(@NotNull PsiElement context, @Nullable String unquotedModuleName) {
    if (unquotedModuleName == null) {
      return ContainerUtil.emptyList();
    }
    Collection<JSFile> files = CommonJSUtil.resolveReferencedElements(context, unquotedModuleName);
    if (files.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    ArrayList<PsiElement> result = new ArrayList<>();
    for (JSFile file : files) {
      Collection<PsiElement> candidates = ContainerUtil.newSmartList();
      if (JSAmdPsiUtil.isWithinAmdModule(context)) {
        JSFunctionExpression defaultAmdModule = JSAmdModulesIndex.findDefaultAmdModule(file);
        if (defaultAmdModule != null) {
          JSType returnType = defaultAmdModule.getReturnType();
          if (returnType instanceof JSReferenceType) {
            // A reference-typed return value is looked up by name inside the module function.
            ContainerUtil.addIfNotNull(candidates, 
              resolveLocally(((JSReferenceType)returnType).getReferencedName(), defaultAmdModule));
          }
          else {
            candidates.addAll(findReturnedExpressions(defaultAmdModule, JSExpression.class));
          }
        }
      }
      else {
        candidates.addAll(JSResolveUtil.getExportedElements(file));
      }

      // When a file yields no candidates the file itself is added, so each resolved file
      // contributes at least one element.
      if (candidates.isEmpty()) {
        result.add(file);
      }
      else {
        result.addAll(candidates);
      }
    }

    return result;
  }

  @Nullable
  public static JSLiteralExpression findRequireCallArgument(@NotNull JSCallExpression callExpression) {
    // Searches all descendants, so an argument such as 'a' + 'b' gives two literals and thus null.
    Collection<JSLiteralExpression> expressions = findDescendants(
      callExpression, JSStubElementTypes.LITERAL_EXPRESSION);
    return expressions.size() == 1 ? expressions.iterator().next() : null;
  }

  @Nullable
  public static PsiElement findAssociatedElement(@NotNull JSDocComment psiComment) {
    // Picks the element a doc comment describes: its owning property, function or variable, the
    // first variable of an owning var statement, or else the next non-whitespace sibling.
    PsiElement parent = psiComment.getContext();
    PsiElement next = null;
    if (parent instanceof JSProperty || parent instanceof JSFunction || parent instanceof JSVariable) {
      next = parent;
    }
    else {
      if (parent instanceof JSVarStatement) {
        JSVariable[] variables = ((JSVarStatement)parent).getStubSafeVariables();
        // Only the first variable of a var statement is taken; an empty statement leaves next as
        // null.
        if (variables.length > 0) {
          next = variables[0];
        }
      }
      else {
        next = getNextSibling(psiComment);

        // In the AST sibling path whitespace must be skipped; stub siblings never include
        // whitespace.
        while (next instanceof PsiWhiteSpace) {
          next = getNextSibling(next);
        }
        if (next != null) {
          JSDocComment nextDoc = findDocComment(next);
          // If the next element has a different doc comment of its own, this comment does not
          // describe it and the result is null.
          if (nextDoc != null && nextDoc != psiComment) {
            next = null;
          }
        }
      }
    }
    // For an assignment the definition expression on its left side is returned instead of the
    // whole assignment.
    if (next instanceof JSAssignmentExpression) {
      JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)next).getDefinitionExpression();
      if (definitionExpression != null) {
        next = definitionExpression;
      }
    }
    return next;
  }

  @Nullable
  public static JSExpression findStubSafeChildExpression(StubBasedPsiElementBase<?> element) {
    // Returns the first direct child whose type is in EXPRESSIONS, read from stubs when present,
    // otherwise from the AST.
    StubElement<?> stub = element.getStub();
    if (stub != null) {
      StubElement expressionStub = StubTreeUtil.findChildStubByType(stub, JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
      return expressionStub != null ? (JSExpression)expressionStub.getPsi() : null;
    }
    ASTNode exprNode = element.getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return exprNode != null ? (JSExpression)exprNode.getPsi() : null;
  }

  public static Stream<? extends PsiElement> getFileOrModuleChildrenStream(@NotNull PsiElement fileOrModule) {
    // No filters, so every child stub or PSI child is streamed.
    return getFilteredFileOrModuleChildrenStream(fileOrModule, null, null);
  }

  @NotNull
  public static <T extends PsiElement> Stream<T> getFilteredFileOrModuleChildrenStream(@NotNull PsiElement fileOrModule,
                                                                                       @Nullable TokenSet stubSearchFilter,
                                                                                       @Nullable Class<T> psiSearchFilter) {
    // with a stub, iterate child stubs; otherwise iterate PSI children
    StubElement<?> stub = null;
    // Green stubs are read, so a stub is used only if already present.
    if (fileOrModule instanceof PsiFileImpl) {
      stub = ((PsiFileImpl)fileOrModule).getGreenStub();
    }
    else if (fileOrModule instanceof JSStubElementImpl) {
      stub = ((JSStubElementImpl<?>)fileOrModule).getGreenStub();
    }

    if (stub != null) {
      // In the stub branch only stubSearchFilter applies and psiSearchFilter is ignored; with a
      // null filter every child is cast to T unchecked.
      return stub.getChildrenStubs().stream()
        .filter(el -> stubSearchFilter == null || stubSearchFilter.contains(el.getStubType()))
        .map(childStub -> (T)childStub.getPsi());
    }

    // In the PSI branch only psiSearchFilter applies and stubSearchFilter is ignored; the stream
    // is sequential and ordered.
    JBIterable<? extends PsiElement> iterable = SyntaxTraverser.psiTraverser().children(fileOrModule);
    if (psiSearchFilter != null) {
      iterable = iterable.filter(psiSearchFilter);
    }
    Spliterator<T> spliterator = (Spliterator<T>)Spliterators.spliteratorUnknownSize(iterable.iterator(), Spliterator.ORDERED);
    return StreamSupport.stream(spliterator, false);
  }

  @NotNull
  public static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctions(@NotNull PsiElement element,
                                                                                 @Nullable PsiElement methodExpression,
                                                                                 boolean includeRawSignatures) {
    // Starts with no visited set.
    return calculatePossibleFunctions(element, methodExpression, null, includeRawSignatures);
  }

  @NotNull
  public static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctions(@NotNull PsiElement element,
                                                                                 @Nullable PsiElement methodExpression,
                                                                                 @Nullable Set<PsiElement> visited,
                                                                                 boolean includeRawSignatures) {
    // A proxy element is replaced by its backing element before anything else is examined.
    if (element instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      element = ((TypeScriptProxyImplicitElementWithBackingItem)element).getBackingElement();
    }

    boolean isTypeScript = DialectDetector.isTypeScript(element);
    // In TypeScript the meaningful-element walk stops at the first TypeScript element that
    // declares an explicit type, so that type's signatures are used rather than whatever it was
    // assigned from.
    element = calculateMeaningfulElement(element, visited, !isTypeScript ? x -> false : el -> {
      // we are interested only in statements where explicit declaration exists in TS
      return (DialectDetector.isTypeScript(el) &&
              el instanceof JSTypeDeclarationOwner) ? ((JSTypeDeclarationOwner)el).getTypeElement() != null : false;
    });

    if (element instanceof JSFunctionItem) {
      // An overload implementation yields its overload declarations, not its own signature.
      if (element instanceof TypeScriptFunction && ((TypeScriptFunction)element).isOverloadImplementation()) {
        List<TypeScriptFunction> overloads = ((TypeScriptFunction)element).getOverloadDeclarations();
        return ContainerUtil.map(overloads, JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR);
      }
      else {
        // A getter is passed as null rather than as a function.
        JSFunctionItem function = ((JSFunctionItem)element).isGetProperty() ? null : (JSFunctionItem)element;
        return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply(function);
      }
    }
    else if (element instanceof JSInitializerOwner && !isTypeScript) {
      JSExpression initializer = ((JSInitializerOwner)element).getInitializerOrStub();
      if (initializer instanceof JSFunctionItem) {
        return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply((JSFunctionItem)initializer);
      }
      else if (initializer instanceof ES6Class) {
        return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply(((ES6Class)initializer).getConstructor());
      }
    }
    
    if (element instanceof JSVariable) {
      // if no type element is specified in TS, try to extract possible functions from initializer
      if (!isTypeScript || ((JSVariable)element).getTypeElement() == null) {
        JSExpression initializer = JSPsiImplUtils.getRightmostInitializer((JSVariable)element);
        if (initializer instanceof JSFunctionItem) {
          return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply((JSFunctionItem)initializer);
        }
      }
      
      // check if any constructs signature exists
      JSFunctionExpression constructsFunction = JSPsiImplUtils.findConstructsFunction(element);
      if (constructsFunction != null) {
        return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply(constructsFunction);
      }

      if (isTypeScript) {
        return TypeScriptSignatureChooser.calculatePossibleFunctionForVariable(
          (JSVariable)element, methodExpression, visited, includeRawSignatures);        
      }
    }  
    else if (element instanceof JSField) {
      if (isTypeScript) {
        return TypeScriptSignatureChooser.calculatePossibleFunctionForVariable(
          (JSField)element, methodExpression, visited, includeRawSignatures);
      }
    }
    else if (element instanceof JSProperty) {
      JSFunction value = ((JSProperty)element).tryGetFunctionInitializer();
      if (value != null) {
        return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply(value);
      }
    }
    else if (element instanceof JSDefinitionExpression) {
      JSExpression initializer = ((JSDefinitionExpression)element).getInitializerOrStub();
      if (initializer instanceof JSFunctionItem) {
        return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply((JSFunctionItem)initializer);
      }

      JSFunctionExpression constructsFunction = JSPsiImplUtils.findConstructsFunction(element);
      if (constructsFunction != null) {
        return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply(constructsFunction);
      }
    }
    else if (element instanceof JSImplicitElement) {
      PsiElement parent = element.getParent();
      if (parent instanceof JSLiteralExpressionImpl) {
        JSObjectLiteralExpression nextArgument = null;

        JSLiteralExpressionStub stub = ((JSLiteralExpressionImpl)parent).getStub();
        if (stub != null) {
          // With stubs, the object literal is the literal's next sibling stub; without them it
          // must be the second of exactly two arguments.
          StubElement nextSibling = StubTreeUtil.getNextSibling(stub);
          if (nextSibling instanceof JSObjectLiteralExpressionStub) {
            nextArgument = (JSObjectLiteralExpression)((JSObjectLiteralExpressionStub)nextSibling).getPsi();
          }
        }
        else {
          PsiElement grandParent = parent.getParent();
          if (grandParent instanceof JSArgumentList) {
            JSExpression[] arguments = ((JSArgumentList)grandParent).getArguments();
            if (arguments.length == 2 && arguments[0] == parent && arguments[1] instanceof JSObjectLiteralExpression) {
              nextArgument = (JSObjectLiteralExpression)arguments[1];              
            }
          }
        }
        
        if (nextArgument != null) {
          JSProperty property = nextArgument.findProperty("construct");
          if (property != null) {
            JSFunction function = property.tryGetFunctionInitializer();
            if (function != null) {
              return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply(function);
            }
          }
        }
      }
      else if (parent instanceof JSDocComment) {
        // support exported comments
        PsiElement associatedElement = findAssociatedElement((JSDocComment)parent);
        JSFunctionExpression constructsFunction = associatedElement != null
                                                  ? JSPsiImplUtils.findConstructsFunction(associatedElement)
                                                  : null;
        if (constructsFunction != null) {
          return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply(constructsFunction);
        }
      }
    }
    else if (element instanceof TypeScriptClass) {
      // A TypeScript class yields constructor signatures only when a call expression is given or
      // raw signatures are requested; otherwise it falls through.
      if (methodExpression != null || includeRawSignatures) {
        return TypeScriptUtil.resolveConstructorFunctions((TypeScriptClass)element, methodExpression);
      }
    }
    else if (element instanceof ES6Class) {
      return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply(((ES6Class)element).getConstructor());
    }
    else if (element instanceof TypeScriptImportStatement) {
      Collection<? extends PsiElement> elements = ((TypeScriptImportStatement)element).findReferencedElements();
      if (visited == null) {
        visited = new THashSet<>();
      }
      // Each import statement is expanded once per walk, so circular imports end with an empty
      // contribution.
      if (!visited.add(element)) {
        return ContainerUtil.emptyList();
      }
      Collection<JSFunctionWithSubstitutor> result = new ArrayList<>();
      for (PsiElement psiElement : elements) {
        result.addAll(calculatePossibleFunctions(psiElement, methodExpression, visited, includeRawSignatures));
      }
      return result;
    }

    // Reached only when no branch above returned; the first implicit function in the element's
    // indexing data supplies the signature.
    if (element instanceof JSImplicitElementProvider) {
      JSElementIndexingData data = ((JSImplicitElementProvider)element).getIndexingData();
      if (data != null) {
        Collection<JSImplicitElement> implicitElements = data.getImplicitElements();
        if (implicitElements != null) {
          for (JSImplicitElement implicitElement : implicitElements) {
            if (implicitElement instanceof JSImplicitFunctionImpl) {
              return JSPsiImplUtils.TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR.apply((JSImplicitFunctionImpl)implicitElement);
            }
          }
        }
      }
    }
    
    // No callable form was found.
    return ContainerUtil.emptyList();
  }

  @NotNull
  public static <Key, Psi extends PsiElement> boolean processElementsForFile(
    @NotNull StubIndexKey<Key, Psi> indexKey,
    @NotNull Key key,
    @NotNull Project project,
    @NotNull PsiFile scope,
    @NotNull Class<Psi> requiredClass,
    @NotNull Processor<? super Psi> processor) {
    // Restricts an index lookup to one file: the file scope bounds the search and, when the file
    // has an id, an IdFilter accepting only that id is passed as well; the result is the
    // processor's, false if it stopped early.
    VirtualFile virtualFile = scope.getVirtualFile();
    IdFilter filter = null;
    if (virtualFile instanceof VirtualFileWithId) {
      int fileId = ((VirtualFileWithId)virtualFile).getId();
      filter = new IdFilter() {
        @Override
        public boolean containsFileId(int id) {
          return fileId == id;
        }
      };
    }
    return StubIndex.getInstance().processElements(
      indexKey, key, project, GlobalSearchScope.fileScope(scope), filter, requiredClass, processor
    );
  }

  @Nullable
  public static <T, E extends Throwable> T forceAllowTreeLoading(@Nullable PsiFile psiFile,
                                                                 @NotNull ThrowableComputable<? extends T, E> computable) throws E {
    // With no file there is nothing to unlock, so the computation runs directly.
    if (psiFile == null) {
      return computable.compute();
    }
    // Lets the computation load the AST of this file while it runs; exceptions of type E propagate
    // to the caller.
    return AstLoadingFilter.forceAllowTreeLoading(psiFile, computable);
  }
}
