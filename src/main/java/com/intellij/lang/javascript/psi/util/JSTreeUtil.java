/*
 * Indexes, for each JavaScript scope, the names that its declarations and plain assignments
 * introduce, and answers name lookups from that index. A walk over each caching scope builds a
 * JSScopeNamesUsages: names bound at the scope's own level, names bound by block-scoped variables
 * grouped by their innermost block, and the nested caching scopes found one level down. The result
 * is cached per scope, so every query method goes through getScopeNamesUsages instead of walking
 * the tree again. Lookups then climb parent nodes scope by scope, or recurse into child scopes,
 * and hand the matching elements to resolve processors.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.impl.ES6DecoratorDeclarationImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportExportSpecifierAliasBase;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportExportSpecifierBase;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportedExportedDefaultBindingImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImportStatementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptPropertySignatureImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.types.JSEmbeddedContentElementType;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.RecursiveTreeElementWalkingVisitor;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;

import gnu.trove.THashMap;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTreeUtil {
  private static final Logger LOG = Logger.getInstance(JSTreeUtil.class);


  /**
   * True only for variable-like nodes that bind per block, such as block-scoped variables or a
   * catch parameter; these are indexed under their enclosing block rather than the caching scope.
   */
  public static boolean hasBlockScope(@NotNull TreeElement element) {
    return JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(element.getElementType()) &&
           (JSVariableBaseImpl.hasBlockScope(element) ||
            JSPsiImplUtils.isCatchParameter(element.getPsi()));
  }

  /**
   * Walks the tree below a caching scope once, in pre-order, so each per-name element list comes
   * out sorted by start offset with enclosing nodes first. This is the order POSITIONS_COMPARATOR
   * expects for its binary search.
   */
  @NotNull
  private static JSScopeNamesUsages calcScopeNameUsage(@NotNull CompositeElement scope) {
    LOG.assertTrue(ScopeTypesHolder.isScopeNamesUsagesHolder(scope));

    final JSScopeNamesUsages result = new JSScopeNamesUsages();
    // Holds the block nodes that are open during the walk; the top of the stack is the innermost
    // block around the current node.
    final ArrayDeque<TreeElement> blocksStack = new ArrayDeque<>();
    scope.acceptTree(new RecursiveTreeElementWalkingVisitor() {
      @Override
      protected void visitNode(TreeElement element) {
        // The scope itself must be descended into; otherwise the holder check below would stop the
        // walk at once, because the scope is a holder.
        if (element == scope) {
          super.visitNode(element);
          return;
        }
        IElementType type = element.getElementType();
        // Pushed before the name check, so a for statement owns its own header variables: in `for
        // (let i = 0; ...)` the name i is recorded under that for node.
        if (ScopeTypesHolder.BLOCK_SCOPE_TYPES.contains(type)) {
          blocksStack.push(element);
        }
        // A nested holder such as a function declaration still gets its own name recorded here, in
        // the outer scope, before the walk stops at it below.
        String declaredName = JSTreeUtil.getDeclaredOrAssignedName(element);
        if (declaredName != null) {
          Map<String, JSScopeDeclarationsAndAssignments> usages = result.rootUsages;
          // A block-scoped name with no enclosing block inside this scope falls back to the root
          // map.
          if (JSTreeUtil.hasBlockScope(element) && !blocksStack.isEmpty()) {
            usages = result.blockUsages.computeIfAbsent(blocksStack.peek(), it -> new THashMap<>());
          }
          JSScopeDeclarationsAndAssignments declaredNameUsage = usages.computeIfAbsent(declaredName, it -> new JSScopeDeclarationsAndAssignments());
          declaredNameUsage.add((CompositeElement)element);
        }
        // The walk does not go into nested caching scopes; they are only noted as direct children
        // and indexed by their own cached walk.
        if (ScopeTypesHolder.isScopeNamesUsagesHolder(element)) {
          if (element instanceof CompositeElement) {
            result.directChildScopes.add((CompositeElement)element);
          }
          return;
        }
        super.visitNode(element);
      }

      @Override
      protected void elementFinished(@NotNull ASTNode element) {
        // Each push in visitNode must be matched by a pop here; the assertion checks the stack
        // order mirrors the tree.
        if (ScopeTypesHolder.BLOCK_SCOPE_TYPES.contains(element.getElementType())) {
          TreeElement pop = blocksStack.pop();
          LOG.assertTrue(element == pop);
        }
      }
    });

    LOG.assertTrue(blocksStack.isEmpty());

    return result;
  }

  /**
   * Root nodes also count as scopes, so climbing loops always end at a node that can be queried.
   */
  public static boolean definesScope(@NotNull ASTNode element) {
    return ScopeTypesHolder.SCOPE_TYPES.contains(element.getElementType()) || element.getTreeParent() == null;
  }

  /**
   * Counts only real declarations, not bare assignments, in scopeElement and every scope above it
   * up to the root.
   */
  public static boolean definedInScopeAndUp(@NotNull String name, @NotNull ASTNode scopeElement) {
    ASTNode parent = scopeElement;
    while (parent != null) {
      if (JSTreeUtil.definesScope(parent)) {
        JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScope(name, (CompositeElement)parent);
        if (declarationsAndAssignments.hasDeclarationOrAssignment(false)) return true;
      }
      parent = parent.getTreeParent();
    }
    return false;
  }

  /**
   * Begins at the nearest enclosing block or caching scope and climbs up to and including the
   * nearest caching scope, feeding every element declared under the processor's name at each
   * level.
   */
  public static void processDuplicateDeclarations(@NotNull PsiElement context, @NotNull JSResolveProcessor processor) {
    TreeElement contextNode = (TreeElement) context.getNode();
    // Both lookups start at the parent, so the context node itself is never taken as its own
    // scope.
    TreeElement scopeElement = ScopeTypesHolder.getBlockOrScopeNamesUsagesHolder(contextNode);
    if (scopeElement == null) {
      return;
    }
    TreeElement stopAt = ScopeTypesHolder.getScopeNamesUsagesHolder(contextNode);
    while (scopeElement != null) {
      // Nodes between the first block and the caching scope are not all scopes; only those that
      // define one are queried.
      if (JSTreeUtil.definesScope(scopeElement)) {
        JSTreeUtil.processDeclarationsInScope(scopeElement.getPsi(), scopeElement.getPsi(), processor, processor.getName(), false);
      }
      if (scopeElement == stopAt) {
        break;
      }
      scopeElement = scopeElement.getTreeParent();
    }
  }

  /**
   * Returns false as soon as the processor asks to stop, and true otherwise, including when the
   * context has no node.
   */
  public static boolean processDeclarationsInScope(@NotNull PsiElement context,
                                                   @NotNull PsiElement scope,
                                                   @NotNull PsiScopeProcessor processor,
                                                   @Nullable String name,
                                                   boolean includeParentScopes) {
    // An implicit element has no node of its own, so its parent stands in as the lookup context;
    // any other node-less element is logged and skipped.
    if (context.getNode() == null) {
      if (!(context instanceof JSImplicitElement)) {
        Logger.getInstance(JSStubBasedPsiTreeUtil.class).error("Element without node " + context + ", isValid " + context.isValid());
        return true;
      }
      context = context.getParent();
    }
    ASTNode node = context.getNode();
    if (node == null) {
      return true;
    }

    // When the context lies inside the scope, elements are visited starting from the definition
    // nearest before the context; when the scope itself is the context, all elements are visited
    // in order.
    boolean startFromNearest = context != scope;

    // With no name, every name in each enclosing scope is visited, and a stopped walk returns
    // false at once.
    if (includeParentScopes && name == null) {
      if (!processDeclarationsAndAssignmentsInScopeAndUp(
        null, scope.getNode(),
        declarationsAndAssignments -> declarationsAndAssignments == null || declarationsAndAssignments.processElements(node, processor, startFromNearest)
      )) return false;
    }
    else if (includeParentScopes) {
      return processDeclarationsAndAssignmentsInScopeAndUp(
        name, scope.getNode(),
        declarationsAndAssignments -> declarationsAndAssignments.processElements(node, processor, startFromNearest)
      );
    }
    else {
      // Without parent scopes only this scope is read; an unknown name gives the shared empty
      // instance, which visits nothing.
      return getDeclarationsAndAssignmentsInScope(name, (CompositeElement)scope.getNode()).processElements(node, processor, startFromNearest);
    }
    return true;
  }

  /**
   * Walks from scopeElement up to the root. At each node that defines a scope it passes the
   * entries for name, or the merged entries of every name when name is null, but only when
   * non-empty.
   */
  public static boolean processDeclarationsAndAssignmentsInScopeAndUp(@Nullable String name,
                                                                      @NotNull ASTNode scopeElement,
                                                                      @NotNull Processor<? super JSScopeDeclarationsAndAssignments> processor) {
    ASTNode parent = scopeElement;
    while (parent != null) {
      if (JSTreeUtil.definesScope(parent)) {
        JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScope(name, (CompositeElement)parent);
        if (declarationsAndAssignments.hasDeclarationOrAssignment(true)) {
          if (!processor.process(declarationsAndAssignments)) return false;
        }
      }
      parent = parent.getTreeParent();
    }
    return true;
  }

  /**
   * The first non-empty result is the innermost one, because the climb starts at scopeElement.
   */
  @Nullable
  public static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInScopeAndUp(@NotNull String name, @NotNull ASTNode scopeElement) {
    CommonProcessors.FindFirstProcessor<JSScopeDeclarationsAndAssignments> processor = new CommonProcessors.FindFirstProcessor<>();
    processDeclarationsAndAssignmentsInScopeAndUp(name, scopeElement, processor);
    return processor.getFoundValue();
  }

  /**
   * The scope may be a caching scope or a block; getScopeNameUsage picks the right map for each.
   */
  @NotNull
  public static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInScope(@Nullable String name, @NotNull CompositeElement scope) {
    assert definesScope(scope) : scope.getElementType() + " doesn't provide scope";
    return getDeclarationsAndAssignmentsInCodeBlockInner(scope, name);
  }

  @NotNull
  private static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInCodeBlockInner(@NotNull CompositeElement scope, @Nullable String name) {
    Map<String, JSScopeDeclarationsAndAssignments> scopeNameUsage = getScopeNameUsage(scope);
    // An unknown name yields the shared EMPTY instance rather than null, so callers never need a
    // null check.
    if (name != null) {
      JSScopeDeclarationsAndAssignments assignments = scopeNameUsage.get(name);
      return assignments != null ? assignments : JSScopeDeclarationsAndAssignments.EMPTY;
    }
    // A null name merges the elements of every name into a fresh instance, leaving the cached
    // lists unchanged.
    JSScopeDeclarationsAndAssignments result = new JSScopeDeclarationsAndAssignments();
    for (JSScopeDeclarationsAndAssignments nameUsages : scopeNameUsage.values()) {
      result.myElements.addAll(nameUsages.myElements);
    }
    return result;
  }

  @NotNull
  private static Map<String, JSScopeDeclarationsAndAssignments> getScopeNameUsage(@NotNull CompositeElement scopeOrBlock) {
    ASTNode baseScope = scopeOrBlock;
    // A block has no cache of its own; its entries live in the blockUsages of the nearest caching
    // scope above it.
    if (ScopeTypesHolder.BLOCK_SCOPE_TYPES.contains(scopeOrBlock.getElementType())) {
      baseScope = ScopeTypesHolder.getScopeNamesUsagesHolder(scopeOrBlock);
    }
    if (!(baseScope instanceof CompositeElement)) {
      return Collections.emptyMap();
    }
    CompositeElement scope = (CompositeElement)baseScope;
    JSScopeNamesUsages scopeNamesUsages = getScopeNamesUsages(scope);
    // A block with no block-scoped names has no entry, so it reads as an empty map.
    return scope == scopeOrBlock ? scopeNamesUsages.rootUsages : scopeNamesUsages.blockUsages.getOrDefault(scopeOrBlock, Collections.emptyMap());
  }

  /**
   * Non-holder nodes get the shared empty result instead of a cached walk.
   */
  @NotNull
  public static JSScopeNamesUsages getScopeNamesUsages(CompositeElement scope) {
    if (!ScopeTypesHolder.isScopeNamesUsagesHolder(scope)) {
      return JSScopeNamesUsages.EMPTY;
    }
    // The cached value is tied to the scope's own PSI element as its dependency, so it is
    // recomputed from calcScopeNameUsage when that dependency reports a change.
    return CachedValuesManager.getManager(scope.getManager().getProject())
      .getCachedValue(scope, () -> new CachedValueProvider.Result<>(calcScopeNameUsage(scope), scope.getPsi()));
  }

  /**
   * Returns the bound name for each declaration kind, or null for nodes that bind nothing under
   * this index.
   */
  @Nullable
  public static String getDeclaredOrAssignedName(@NotNull TreeElement element) {
    ASTNode identifier = null;
    IElementType type = element.getElementType();

    if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type)) {
      identifier = JSVariableBaseImpl.findVariableNameIdentifier(element);
    }
    else if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type) ||
             type == JSStubElementTypes.FUNCTION_SIGNATURE ||
             type == FlowJSElementTypes.FUNCTION_SIGNATURE) {
      identifier = JSPsiImplUtils.findNameIdentifierOfFunction(element);
    }
    else if (type == ES6StubElementTypes.ES6_DECORATOR_DECLARATION) {
      identifier = element.findChildByType(ES6DecoratorDeclarationImpl.IDENTIFIER);
    }
    else if (type == JSStubElementTypes.DEFINITION_EXPRESSION) {
      ASTNode expressionNode = JSDefinitionExpressionImpl.getExpressionNode(element);
      // Only an unqualified target counts: `x = 1` binds x, while `a.x = 1` binds nothing here.
      if (expressionNode != null && expressionNode.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
        if (JSReferenceExpressionImpl.getQualifierNode(expressionNode) == null) {
          identifier = JSReferenceExpressionImpl.getNameElement(expressionNode);
        }
      }
    }
    else if (JSExtendedLanguagesTokenSetProvider.CLASSES.contains(type) ||
             type == JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS) {
      identifier = JSClassBase.findNameIdentifier(element);
    }
    else if (type == ES6ElementTypes.IMPORT_SPECIFIER || type == ES6ElementTypes.EXPORT_SPECIFIER) {
      // A specifier with an alias binds nothing itself; its alias child is indexed as a separate
      // node by the branch below.
      if (element.findChildByType(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS) == null &&
          element.findChildByType(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS) == null) {
        identifier = ES6ImportExportSpecifierBase.getDeclarationNameElement(element);
      }
    }
    else if (type == JSStubElementTypes.TYPESCRIPT_MODULE) {
      ASTNode moduleIdentifier = TypeScriptModuleImpl.findNameIdentifier(element);
      // A module with a quoted name, such as `declare module "foo"`, binds no identifier in the
      // scope.
      if (moduleIdentifier != null && !StringUtil.isQuotedString(moduleIdentifier.getText())) {
        identifier = moduleIdentifier;
      }
    }
    else if (type == TypeScriptElementTypes.IMPLICIT_MODULE) {
      // Implicit modules take their name from the PSI element rather than from an identifier node.
      return ((TypeScriptImplicitModule)element.getPsi()).getName();
    }
    else if (type == TypeScriptElementTypes.IMPORT_STATEMENT) {
      identifier = TypeScriptImportStatementImpl.findNameIdentifier(element);
    }
    else if (type == ES6ElementTypes.IMPORT_SPECIFIER_ALIAS || type == ES6ElementTypes.EXPORT_SPECIFIER_ALIAS) {
      identifier = ES6ImportExportSpecifierAliasBase.findNameIdentifier(element);
    }
    else if (type == ES6ElementTypes.IMPORTED_BINDING || type == ES6ElementTypes.EXPORTED_DEFAULT_BINDING) {
      identifier = ES6ImportedExportedDefaultBindingImpl.findNameIdentifier(element);
    }
    else if (type == TypeScriptElementTypes.PROPERTY_SIGNATURE) {
      identifier = TypeScriptPropertySignatureImpl.findNameIdentifier(element);
    }
    else if (JSStubElementTypes.CALL_SIGNATURE == type ||
             TypeScriptElementTypes.INDEX_SIGNATURE == type ||
             type == FlowJSElementTypes.MODULE) {
      // ignore
    }
    else {
      // Any declaration type reaching this branch has not been mapped to a name yet; the assertion
      // flags it.
      assert !JSStubBasedPsiTreeUtil.DECLARATIONS_TOKEN_SET.contains(type) : type + " is not handled";
    }
    return identifier != null ? JSPsiImplUtils.getNameFromIdentifier(identifier) : null;
  }

  /**
   * Ignores the scope's own entries and asks only whether any nested caching scope, at any depth,
   * binds the name.
   */
  public static boolean hasDeclarationOrAssignmentInNestedScopes(@NotNull CompositeElement scope, @NotNull String name) {
    return hasDeclarationOrAssignmentInScopeAndNestedScopes(scope, name, true);
  }

  public static boolean hasDeclarationOrAssignmentInScopeAndNestedScopes(@NotNull CompositeElement scope, @NotNull String name, boolean nestedOnly) {
    final JSScopeNamesUsages usages = getScopeNamesUsages(scope);
    // Only the root-level map of each scope is read; block-level entries are not consulted by this
    // check.
    if (!nestedOnly) {
      JSScopeDeclarationsAndAssignments assignments = usages.rootUsages.get(name);
      if (assignments != null && assignments.hasDeclarationOrAssignment(true)) return true;
    }
    // Children are checked with nestedOnly false, so each level checks itself and then recurses
    // one level further down.
    for (CompositeElement scopeElement : usages.directChildScopes) {
      if (hasDeclarationOrAssignmentInScopeAndNestedScopes(scopeElement, name, false)) return true;
    }
    return false;
  }

  /**
   * Groups the element-type sets that decide which nodes get their own cached index and which
   * nodes are blocks whose names are stored in an outer index.
   */
  static class ScopeTypesHolder {
    /**
     * Scope elements, every JavaScript file element type and embedded contents each get their own
     * cached walk.
     */
    private static final TokenSet SCOPE_TYPES_FOR_CACHING = TokenSet.orSet(
      JSExtendedLanguagesTokenSetProvider.SCOPE_ELEMENTS,
      TokenSet.create(JSFileElementType.getAll().values().toArray(IElementType.EMPTY_ARRAY)),
      JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS
    );

    /**
     * Blocks, for and for-in statements and catch blocks scope let-style names, but they are
     * indexed inside the enclosing caching scope.
     */
    private static final TokenSet BLOCK_SCOPE_TYPES = TokenSet.orSet(
      JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS,
      TokenSet.create(JSElementTypes.FOR_STATEMENT, JSElementTypes.FOR_IN_STATEMENT, JSElementTypes.CATCH_BLOCK)
    );

    static final TokenSet SCOPE_TYPES = TokenSet.orSet(SCOPE_TYPES_FOR_CACHING, BLOCK_SCOPE_TYPES);

    /**
     * Returns the nearest ancestor that is either a block or a caching scope, or null when the
     * element has no parent.
     */
    private static TreeElement getBlockOrScopeNamesUsagesHolder(@NotNull TreeElement element) {
      CompositeElement parent = element.getTreeParent();
      while (parent != null) {
        if (BLOCK_SCOPE_TYPES.contains(parent.getElementType()) || isScopeNamesUsagesHolder(parent)) {
          return parent;
        }
        parent = parent.getTreeParent();
      }
      return null;
    }

    /**
     * Climbs past blocks to the nearest caching scope; a root is always a holder, so this is null
     * only when the element has no parent.
     */
    private static TreeElement getScopeNamesUsagesHolder(@NotNull TreeElement element) {
      CompositeElement parent = element.getTreeParent();
      while (parent != null) {
        if (isScopeNamesUsagesHolder(parent)) {
          return parent;
        }
        parent = parent.getTreeParent();
      }
      return null;
    }

    /**
     * A root node counts as a holder even if its type is not listed, so every tree has a top-level
     * index.
     */
    private static boolean isScopeNamesUsagesHolder(@NotNull TreeElement element) {
      return SCOPE_TYPES_FOR_CACHING.contains(element.getElementType()) || element.getTreeParent() == null;
    }
  }

  /**
   * Result of one caching-scope walk; the lists inside are shared with callers and must not be
   * changed after the walk.
   */
  public static final class JSScopeNamesUsages {
    static final JSScopeNamesUsages EMPTY = new JSScopeNamesUsages();

    /**
     * Names bound at the scope's own level, including block-scoped names that have no enclosing
     * block inside this scope.
     */
    @NotNull public Map<String, JSScopeDeclarationsAndAssignments> rootUsages = new THashMap<>();
    /**
     * Keyed by the innermost block node, then by name, for block-scoped declarations only.
     */
    @NotNull public Map<TreeElement, Map<String, JSScopeDeclarationsAndAssignments>> blockUsages = new THashMap<>();
    /**
     * Nested caching scopes reached without passing through another one; the walk stops at each of
     * them.
     */
    Set<CompositeElement> directChildScopes = new HashSet<>();
  }

  /**
   * All elements binding one name in one scope or block, in tree order. Definition expressions
   * count as assignments and every other element counts as a declaration.
   */
  public static class JSScopeDeclarationsAndAssignments {
    static final JSScopeDeclarationsAndAssignments EMPTY = new JSScopeDeclarationsAndAssignments();

    @NotNull
    private final List<CompositeElement> myElements = new SmartList<>();

    /**
     * With includeAssignments false, bare assignments are ignored, so a name that is only assigned
     * reports false.
     */
    public boolean hasDeclarationOrAssignment(boolean includeAssignments) {
      if (includeAssignments) {
        return !myElements.isEmpty();
      }
      for (int i = 0, size = myElements.size(); i < size; i++) {
        CompositeElement element = myElements.get(i);
        if (element.getElementType() != JSStubElementTypes.DEFINITION_EXPRESSION) return true;
      }
      return false;
    }

    /**
     * True when at least one element is a bare assignment, whatever else is present.
     */
    public boolean hasAssignments() {
      for (int i = 0, size = myElements.size(); i < size; i++) {
        CompositeElement element = myElements.get(i);
        if (element.getElementType() == JSStubElementTypes.DEFINITION_EXPRESSION) return true;
      }
      return false;
    }

    /**
     * True only when there is at least one element and every element is a bare assignment; any
     * real declaration makes it false.
     */
    public boolean hasAssignmentWithoutDeclaration() {
      for (int i = 0, size = myElements.size(); i < size; i++) {
        CompositeElement element = myElements.get(i);
        if (element.getElementType() != JSStubElementTypes.DEFINITION_EXPRESSION) return false;
      }
      return !myElements.isEmpty();
    }

    public void add(@NotNull CompositeElement element) {
      myElements.add(element);
    }

    /**
     * Finds the last element that starts before context, then steps back once more if that element
     * encloses the context. A single element is always returned without either check.
     */
    private int findNearestDefinitionIndex(@NotNull ASTNode context) {
      if (myElements.isEmpty()) {
        return -1;
      }
      if (myElements.size() == 1) {
        return 0;
      }
      // The list is sorted by POSITIONS_COMPARATOR, which is the pre-order of the walk.
      int i = Collections.binarySearch(myElements, context, POSITIONS_COMPARATOR);
      if (i < 0) {
        // A miss gives -(insertion point) - 1, so this yields insertion point - 1. For starts 10,
        // 40 and 90 with context at 50, the insertion point is 2 and i becomes 1, the element at
        // 40; a context at 5 gives -1.
        i = -i - 2;
      }
      if (i == -1) {
        return i;
      }
      CompositeElement element = myElements.get(i);
      // For an assignment target the whole assignment is tested, so `x = x + 1` does not pick
      // itself for a use of x on its right side.
      if (element.getElementType() == JSStubElementTypes.DEFINITION_EXPRESSION) {
        element = element.getTreeParent();
      }
      // An element whose text encloses the context is skipped in favour of the one before it; this
      // may give -1.
      return element.getTextRange().contains(context.getTextRange()) ? i - 1 : i;
    }

    @Nullable
    public CompositeElement findNearestDefinition(@NotNull ASTNode context) {
      int i = findNearestDefinitionIndex(context);
      return i >= 0 ? myElements.get(i) : null;
    }

    /**
     * Stops and returns false once the processor does; an empty list is a no-op that returns true.
     */
    public boolean processElements(@NotNull ASTNode context, @NotNull PsiScopeProcessor processor, boolean startFromNearest) {
      if (myElements.isEmpty()) return true;
      if (!startFromNearest) {
        for (CompositeElement element : myElements) {
          PsiElement psi = element.getPsi();
          if (!processor.execute(psi, ResolveState.initial())) return false;
        }
        return true;
      }
      // With no earlier definition, the walk starts at the last element instead.
      int start = findNearestDefinitionIndex(context);
      if (start == -1) {
        start = myElements.size() - 1;
      }
      int i = start;
      // Walks backwards from start and wraps to the end, so each element is visited exactly once:
      // with 3 elements and start 1 the order is 1, 0, 2.
      do {
        PsiElement psi = myElements.get(i).getPsi();
        if (!processor.execute(psi, ResolveState.initial())) return false;
        if (--i == -1) {
          i = myElements.size() - 1;
        }
      } while (i != start);
      return true;
    }

    // by start offset, then enclosing (longer) nodes first
    private static final Comparator<ASTNode> POSITIONS_COMPARATOR =
        Comparator.<ASTNode>comparingInt(ASTNode::getStartOffset).thenComparing(ASTNode::getTextLength, Comparator.reverseOrder());

    /**
     * Returns the internal list itself, so callers see later additions and must not change it.
     */
    @NotNull
    public List<CompositeElement> getElements() {
      return myElements;
    }
  }

  /**
   * A forced dialect on the nearest embedded-content ancestor takes priority over the file's
   * language. Null is returned when the node is not a tree element or has no file element.
   */
  public static Language getLanguage(@NotNull final ASTNode element) {
    ASTNode embeddedContent = TreeUtil.findParent(element, JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS);
    if (embeddedContent != null) {
      JSEmbeddedContentElementType type = ObjectUtils.tryCast(embeddedContent.getElementType(), JSEmbeddedContentElementType.class);
      JSLanguageDialect forcedLanguage;
      if (type != null && (forcedLanguage = type.getForcedLanguage()) != null) return forcedLanguage;
    }

    final FileElement fileElement = element instanceof TreeElement ? TreeUtil.getFileElement((TreeElement)element) : null;
    return fileElement != null ? fileElement.getElementType().getLanguage() : null;
  }

  /**
   * Only variables and properties are named, using the raw identifier text; other node types
   * return null.
   */
  @Nullable
  public static String getName(@NotNull ASTNode namedElement) {
    IElementType type = namedElement.getElementType();
    if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type)) {
      ASTNode identifier = JSVariableBaseImpl.findVariableNameIdentifier(namedElement);
      if (identifier != null) {
        return identifier.getText();
      }
    }
    else if (JSExtendedLanguagesTokenSetProvider.PROPERTIES.contains(type)) {
      ASTNode identifier = JSPropertyImpl.findNameIdentifier(namedElement);
      if (identifier != null) {
        return identifier.getText();
      }
    }
    return null;
  }

  public static boolean withinWithStatement(@NotNull ASTNode element) {
    return TreeUtil.findParent(element, JSElementTypes.WITH_STATEMENT) != null;
  }

  /**
   * Returns the expression a declaration or assignment target is given, or null when there is none
   * or the owner is itself an assignment.
   */
  public static ASTNode getInitializerNode(final ASTNode ownerNode) {
    IElementType elementType = ownerNode.getElementType();

    ASTNode initializer = null;

    // A property's value is its first expression child.
    if (JSExtendedLanguagesTokenSetProvider.PROPERTIES.contains(elementType)) {
      initializer = ownerNode.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    }
    else if (elementType == JSStubElementTypes.DEFINITION_EXPRESSION) {
      // A definition expression is the left side of its parent assignment, so the initializer is
      // that assignment's right operand.
      final ASTNode parent = ownerNode.getTreeParent();

      if (parent != null && parent.getElementType() == JSStubElementTypes.ASSIGNMENT_EXPRESSION) {
        initializer = JSBinaryExpressionImpl.getROperandNode(parent);
      }
    }
    else if (elementType != JSStubElementTypes.ASSIGNMENT_EXPRESSION) {
      // For other declarations, the initializer is the first expression after the `=` token;
      // without `=` there is none.
      ASTNode eqNode = ownerNode.findChildByType(JSTokenTypes.EQ);
      if (eqNode != null) {
        initializer = ownerNode.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS, eqNode);
      }
    }
    return initializer;
  }

  /**
   * True when the declared name is bound again in its own scope or block, or is assigned without
   * redeclaration in a nested scope. Inconsistent indexes are logged and answered with false.
   */
  public static boolean hasLocalReassignments(@NotNull TreeElement declaration, boolean hasBlockScope) {
    final String name = JSTreeUtil.getDeclaredOrAssignedName(declaration);
    if (name == null) return false;

    // Blocks and caching scopes are found separately, because block-scoped names live in
    // blockUsages while others live in the holder's rootUsages.
    TreeElement scopeNode = ScopeTypesHolder.getBlockOrScopeNamesUsagesHolder(declaration);
    if (scopeNode == null) {
      JSTreeUtil.LOG.warn("Can't find containing scope node, topmost parent is " + TreeUtil.getFileElement(declaration));
      return false;
    }

    TreeElement cachingScopeNode = ScopeTypesHolder.isScopeNamesUsagesHolder(scopeNode)
                                   ? scopeNode
                                   : ScopeTypesHolder.getScopeNamesUsagesHolder(scopeNode);
    if (cachingScopeNode == null) {
      JSTreeUtil.LOG.error("Can't find containing scope node");
      return false;
    }
    if (!hasBlockScope) {
      // declarations without block scope are registered in the enclosing caching scope
      scopeNode = cachingScopeNode;
    }

    // The cast holds because holders are only ever returned as CompositeElement parents.
    JSScopeNamesUsages scopeNamesUsages = JSTreeUtil.getScopeNamesUsages((CompositeElement)cachingScopeNode);
    Map<String, JSScopeDeclarationsAndAssignments> rootMap = scopeNode == cachingScopeNode
                                                             ? scopeNamesUsages.rootUsages
                                                             : scopeNamesUsages.blockUsages.getOrDefault(scopeNode,
                                                                                                         Collections.emptyMap());
    final JSScopeDeclarationsAndAssignments assignments = rootMap.get(name);
    if (assignments == null) {
      JSTreeUtil.LOG.error("Can't find assignments");
      return false;
    }
    List<CompositeElement> rootElemements = assignments.getElements();
    // An index that lacks this declaration means it is out of step with the tree, which is
    // reported rather than trusted.
    if (rootElemements.isEmpty() || (rootElemements.size() == 1 && rootElemements.get(0) != declaration)) {
      JSTreeUtil.LOG.error("Can't find declaration in current scope assignment");
      return false;
    }
    // A second element for the name in the same scope, whether declaration or assignment, counts
    // as a reassignment.
    if (rootElemements.size() > 1) return true;
    // Nested scopes count only through bare assignments; a nested redeclaration shadows the name
    // and is not counted.
    for (CompositeElement childScope : scopeNamesUsages.directChildScopes) {
      if (hasAssignmentWithoutDeclaration(name, childScope)) return true;
    }
    return false;
  }

  /**
   * Looks for a bare assignment in the scope or deeper. The first scope with any entry for the
   * name decides, because a declaration there shadows everything below it.
   */
  private static boolean hasAssignmentWithoutDeclaration(@NotNull String name, @NotNull CompositeElement scope) {
    JSScopeNamesUsages childUsages = JSTreeUtil.getScopeNamesUsages(scope);
    final JSScopeDeclarationsAndAssignments childDeclarationsAndAssignments = childUsages.rootUsages.get(name);
    // Only when the scope has no entry for the name is the search continued into its children.
    if (childDeclarationsAndAssignments == null) {
      for (CompositeElement childScope : childUsages.directChildScopes) {
        if (hasAssignmentWithoutDeclaration(name, childScope)) return true;
      }
    }
    else if (childDeclarationsAndAssignments.hasAssignmentWithoutDeclaration()) return true;
    return false;
  }
}
