/*
 * Builds, caches and queries, per scope element, a map from the hash code of each declared name to
 * the elements that declare it. Two cached maps can exist per scope: one built by walking the PSI
 * tree with the nested visitor, and one built from stubs. A file scope that currently has a stub
 * is always served from the stub map. Each map value is either a single JSElement or, when several
 * declarations share a key, a JSElement array. The visitor decides which constructs count as names
 * of the scope and which are skipped.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.impl.ActionScriptFunctionImpl;
import com.intellij.lang.actionscript.psi.impl.ActionScriptVariableImpl;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSFileBaseImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSDirectiveCommentUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.StringTokenizer;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSScopeNamesCache {
  /**
   * Key of the map built by JSNamesCacheVisitor; only getOrCreateNamesForScope reads or fills it.
   */
  private static final Key<CachedValue<TIntObjectHashMap<Object>>> CACHED_DEFS_KEY = Key.create("JS.CachedDefs");
  /**
   * Key of the map built by JSStubBasedPsiTreeUtil.buildStubBasedNamesMap, kept apart so the two
   * kinds of map never overwrite each other on the same scope.
   */
  public static final Key<CachedValue<TIntObjectHashMap<Object>>> STUBBED_CACHED_DEFS_KEY = Key.create("Stubbed.JS.CachedDefs");

  @NotNull
  public static List<JSElement> getNamedElementsInScope(@NotNull JSElement scope, @Nullable String name, boolean stubSafe) {
    // Even with stubSafe false, getOrCreateNamesForScope can still return the stub map when the
    // scope is a stubbed file.
    TIntObjectHashMap<Object> defsMap = stubSafe ? getOrCreateNamesForStubScope(scope) : getOrCreateNamesForScope(scope);
    if (name != null) {
      return getElementsWithName(name, defsMap);
    }
    // With no name, every entry is flattened into one list; the order follows the hash map's
    // iteration, not the order of declarations in the source.
    List<List<JSElement>> elementsByName = ContainerUtil.map(defsMap.getValues(), e -> e instanceof JSElement
                                                                                       ? Collections.singletonList((JSElement)e)
                                                                                       : new SmartList((JSElement[])e));
    return ContainerUtil.concat(elementsByName);
  }

  @NotNull
  public static TIntObjectHashMap<Object> getOrCreateNamesForScope(@NotNull final JSElement scope) {
    // A file with a stub is redirected to the stub map, so the tree-walking visitor never runs on
    // it.
    if (scope instanceof JSFileBaseImpl && ((JSFileBaseImpl)scope).getStub() != null) {
      return getOrCreateNamesForStubScope(scope);
    }

    // The scope is the only dependency given to the result, so the map is rebuilt once that
    // element's PSI changes.
    return CachedValuesManager.getCachedValue(scope, CACHED_DEFS_KEY, () -> {
      final TIntObjectHashMap<Object> relevantDefs = new TIntObjectHashMap<>();
      JSNamesCacheVisitor elementVisitor = new JSNamesCacheVisitor(scope, relevantDefs);
      elementVisitor.startVisiting(scope);
      return new CachedValueProvider.Result<>(relevantDefs, scope);
    });
  }

  @NotNull
  private static TIntObjectHashMap<Object> getOrCreateNamesForStubScope(@NotNull final PsiElement scope) {
    return CachedValuesManager.getCachedValue(scope, STUBBED_CACHED_DEFS_KEY, () -> {
      final TIntObjectHashMap<Object> relevantDefs = JSStubBasedPsiTreeUtil.buildStubBasedNamesMap(scope);
      return new CachedValueProvider.Result<>(relevantDefs, scope);
    });
  }

  @NotNull
  public static List<JSElement> findNamedElementsInStubScope(@NotNull String name, @NotNull PsiElement scope) {
    final TIntObjectHashMap<Object> defs = getOrCreateNamesForStubScope(scope);
    return (getElementsWithName(name, defs));
  }

  @NotNull
  private static List<JSElement> getElementsWithName(@NotNull String name, TIntObjectHashMap<Object> defsMap) {
    // Lookup is by hash only and names are not compared, so colliding names share a result; "Aa"
    // and "BB" both hash to 2112, and asking for either returns the declarations of both.
    final Object defs = defsMap.get(name.hashCode());
    if (defs instanceof JSElement) {
      return Collections.singletonList((JSElement)defs);
    } else if (defs instanceof JSElement[]) {
      return Arrays.asList((JSElement[])defs);
    } else {
      return ContainerUtil.emptyList();
    }
  }

  /**
   * Stores node under key, growing the entry from nothing to one element to an array. Adding a, b
   * and c in turn leaves a, then [a, b], then [a, b, c], keeping insertion order. Each further add
   * copies the array, and the same node added twice appears twice.
   */
  public static void addElementCompact(@NotNull TIntObjectHashMap<Object> defs, @NotNull JSElement node, int key) {
    Object o = defs.get(key);
    if (o == null) {
      defs.put(key, node);
    } else if (o instanceof JSElement) {
      JSElement[] newO = new JSElement[]{(JSElement)o, node};
      defs.put(key, newO);
    } else {
      JSElement[] oldO = (JSElement[])o;
      JSElement[] newO = new JSElement[oldO.length + 1];
      System.arraycopy(oldO, 0, newO, 0, oldO.length);
      newO[oldO.length] = node;
      defs.put(key, newO);
    }
  }

  /**
   * Collects the names a scope declares into myRelevantDefs; startVisiting picks the children to
   * scan, and the visit methods choose which elements are added and which subtrees are not
   * entered.
   */
  public static class JSNamesCacheVisitor extends JSRecursiveWalkingElementVisitor {
    /**
     * Created on the first include directive; records the included files so a file reached again
     * through repeated or cyclic includes is scanned only once per visitor.
     */
    private Set<JSFile> visitedIncludes;
    private final TIntObjectHashMap<Object> myRelevantDefs;
    private final JSElement myBase;
    /**
     * Element against which block-scoped variables are judged; it starts as the scope and is
     * switched to an included file while that file is scanned.
     */
    private JSElement context;
    private final boolean isTypeScript;
    private final boolean isActionScript;

    public JSNamesCacheVisitor(JSElement base, TIntObjectHashMap<Object> relevantDefs) {
      myRelevantDefs = relevantDefs;
      myBase = base;
      context = base;
      // Both flags make the visitor use the stub-safe variable accessors for ActionScript and
      // TypeScript.
      isTypeScript = DialectDetector.isTypeScript(base);
      isActionScript = DialectDetector.isActionScript(base);
    }

    /**
     * Picks the children to scan from the kind of scope: either an explicit array, visited in
     * order, or a sibling chain starting at first, filtered by type.
     */
    public void startVisiting(JSElement jsElement) {
      PsiElement first = null;
      PsiElement[] arrayElementsToScan = null;
      if (jsElement instanceof JSFunction) {
        if (isTypeScript) arrayElementsToScan = JSResolveUtil.getSourceElements(jsElement);
        else {
          // For a non-TypeScript function the sibling walk starts at the first child node of the
          // body block, so the statements of the body are what is scanned; tokens among them fail
          // the type filter below.
          JSBlockStatement block = ((JSFunction)jsElement).getBlock();
          ASTNode node = block != null ? block.getNode().getFirstChildNode() : null;
          first = node != null ? node.getPsi() : null;
        }
      } else if (jsElement instanceof TypeScriptInterface) {
        TypeScriptObjectType body = ((TypeScriptInterface) jsElement).getBody();
        if (body != null) arrayElementsToScan = new PsiElement[] { body };
      } else if (jsElement instanceof JSClass || jsElement instanceof JSPackageStatement || jsElement instanceof TypeScriptModule) {
        arrayElementsToScan = JSResolveUtil.getSourceElements(jsElement);
      } else if (jsElement instanceof TypeScriptVariable) {
        PsiElement typeElement = ((TypeScriptVariable)jsElement).getTypeElement();
        if (typeElement instanceof TypeScriptObjectType) {
          // { ... }
          arrayElementsToScan = new PsiElement[] {typeElement};
        }
      } else if (jsElement instanceof JSVariable) {
        // A plain variable declares nothing inside itself; the empty array makes the scan visit
        // nothing rather than fall into the sibling walk.
        arrayElementsToScan = PsiElement.EMPTY_ARRAY;
      } else if (jsElement instanceof JSObjectLiteralExpression) {
        arrayElementsToScan = ((JSObjectLiteralExpression)jsElement).getProperties();
      } else if (jsElement instanceof JSFile && (isActionScript || isTypeScript)) {
        arrayElementsToScan = JSResolveUtil.getSourceElements(jsElement);
      } else if (jsElement instanceof JSVarStatement) {
        arrayElementsToScan = (isActionScript || isTypeScript) ? ((JSVarStatement) jsElement).getStubSafeVariables() :
                              ((JSVarStatement) jsElement).getVariables();
      } else {
        first = jsElement.getFirstChild();
      }

      if (arrayElementsToScan != null) {
        for(PsiElement e:arrayElementsToScan) {
          e.accept(this);
        }
      } else {
        // Only source elements, variables, properties, destructuring containers and comments are
        // visited; comments are kept so global directive comments reach visitComment.
        while (first != null) {
          if (first instanceof JSSourceElement || first instanceof JSVariable || first instanceof JSProperty || 
              first instanceof JSDestructuringContainer || first instanceof PsiComment) {
            first.accept(this);
          }
          first = first.getNextSibling();
        }
      }

      // A non-interface class gets its implicit prototype property unless the key of "prototype"
      // is already present; since the check is by hash, any name colliding with "prototype" also
      // suppresses it.
      if (jsElement instanceof JSClassBase && !((JSClass)jsElement).isInterface() && !myRelevantDefs.containsKey("prototype".hashCode())) {
        addRelevantDef(JSClassUtils.getImplicitPrototypeProperty((JSClassBase)jsElement));
      }
    }

    @Override
    public void visitJSDefinitionExpression(JSDefinitionExpression node) {
      // definition expressions are not added to the cache
    }

    @Override
    public void visitJSExpressionStatement(JSExpressionStatement node) {
      JSExpression expression = node.getExpression();
      // Both single and double quoted forms are matched; an implicit variable named use strict is
      // recorded, anchored at the statement.
      if (expression instanceof JSLiteralExpression && ("'use strict'".equals(expression.getText()) || "\"use strict\"".equals(expression.getText()))) {
        addRelevantDef(new ImplicitJSVariableImpl("use strict", (JSType) null, node));
      }

      // Any definition expression met while descending is ignored by the override above.
      if (expression != null) visitJSExpression(expression);
    }

    @Override
    public void visitJSVariable(JSVariable node) {
      // Block-scoped variables belong to their block, so those declared in a nested block are skipped.
      if (node.hasBlockScope() && !isDeclaredInOwnBlock(node)) return;
      // ActionScript variables with a qualified name are not added.
      if (node instanceof ActionScriptVariableImpl && ((ActionScriptVariableImpl)node).hasQualifiedName()) return;

      // A use-namespace directive in the attribute list is visited first, so its namespace key is
      // added before the variable's own name.
      processUseDirectiveInAttrList(node);
      addRelevantDef(node);
    }

    private boolean isDeclaredInOwnBlock(JSVariable node) {
      // A variable counts when it has no enclosing block, when its block lies outside context, or
      // when its block is the body of the context function. With context function f(){ let a; if
      // (x) { let b; } }, a sits in f's body and is kept, while b sits in the if block and is
      // skipped. When context is a file, a block-scoped variable inside any block of it is
      // skipped.
      JSBlockStatement block = PsiTreeUtil.getParentOfType(node, JSBlockStatement.class);
      if (block == null || !PsiTreeUtil.isAncestor(context, block, true)) return true;
      return context instanceof JSFunction && block == ((JSFunction)context).getBlock();
    }

    private void processUseDirectiveInAttrList(JSAttributeListOwner node) {
      JSAttributeList attributeList = node.getAttributeList();

      if (attributeList != null) {
        // With a stub present the directive is found through the stub children; otherwise the AST
        // children of the attribute list are searched.
        JSAttributeListStub stub = (JSAttributeListStub)attributeList.getStub();
        PsiElement elt = null;
        if (stub != null) {
          StubElement<JSUseNamespaceDirective>
            useNamespaceDirectiveInStub = stub.findChildStubByType(JSStubElementTypes.USE_NAMESPACE_DIRECTIVE);

          elt = useNamespaceDirectiveInStub != null ? useNamespaceDirectiveInStub.getPsi():null;
        } else {
          ASTNode useNs = attributeList.getNode().findChildByType(JSStubElementTypes.USE_NAMESPACE_DIRECTIVE);
          elt = useNs != null ? useNs.getPsi() : null;
        }

        if (elt != null) elt.accept(this);
      }
    }

    @Override
    public void visitJSIncludeDirective(JSIncludeDirective includeDirective) {
      final PsiFile resolvedFile = includeDirective.resolveFile();
      // Includes that do not resolve to a JavaScript file, or that point back to the base's own
      // file, add nothing.
      if (resolvedFile instanceof JSFile && myBase.getContainingFile() != resolvedFile) {
        JSFile file = (JSFile)resolvedFile;

        if (visitedIncludes != null && visitedIncludes.contains(file)) return;
        if (visitedIncludes == null) visitedIncludes = new THashSet<>();
        visitedIncludes.add(file);

        // Switching context makes block-scope checks apply to the included file; the previous
        // context is put back after the scan.
        JSElement prevContext = context;
        context = file;
        // The included file records the base element under contextKey.
        context.putUserData(JSResolveUtil.contextKey,myBase);
        startVisiting(file);
        context = prevContext;
      }
    }

    @Override
    public void visitJSVarStatement(JSVarStatement node) {
      // Each variable goes through visitJSVariable, so the block-scope and qualified-name filters
      // apply to every one.
      final JSVariable[] variables = isActionScript || isTypeScript ? node.getStubSafeVariables() : node.getVariables();

      for (JSVariable variable : variables) {
        variable.accept(this);
      }
    }

    @Override
    public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
      // Only a default export whose element is a class adds a name, handled as a class
      // declaration; other default exports add nothing.
      JSElement element = node.getStubSafeElement();
      if (element instanceof JSClass) {
        visitJSClass((JSClass) element);
      }
    }

    @Override
    public void visitTypeScriptExportAssignment(TypeScriptExportAssignment exportAssignment) {
      // Do not add names from TypeScriptExportAssignment in caches
    }

    @Override
    public void visitJSParameter(JSParameter node) {
      // Do not add names from JSParameter in caches
    }

    /**
     * The empty body keeps the walk out of nested function expressions, so names declared inside
     * them stay out of this scope.
     */
    @Override
    public void visitJSFunctionExpression(JSFunctionExpression node) {
    }

    @Override
    public void visitJSProperty(JSProperty node) {
      addRelevantDef(node);
    }

    @Override
    public void visitJSObjectLiteralExpression(JSObjectLiteralExpression node) {
    }

    @Override
    public void visitJSClass(JSClass aClass) {
      processUseDirectiveInAttrList(aClass);
      addRelevantDef(aClass);
    }

    @Override
    public void visitJSPackageStatement(JSPackageStatement packageStatement) {
    }

    @Override
    public void visitTypeScriptModule(TypeScriptModule module) {
      addRelevantDef(module);
    }

    @Override
    public void visitJSFunctionDeclaration(JSFunction node) {
      // ActionScript functions with a qualified name are not added, matching the rule for
      // variables.
      if (node instanceof ActionScriptFunctionImpl && ((ActionScriptFunctionImpl)node).hasQualifiedName()) return;

      processUseDirectiveInAttrList(node);
      addRelevantDef(node);

      // In TypeScript, parameters that are class members are added as well
      if (isTypeScript) {
        // Only parameters that TypeScriptPsiUtil reports as class members are added; ordinary
        // parameters stay out, as visitJSParameter also ensures.
        for(JSParameter variable:node.getParameterVariables()) {
          if (TypeScriptPsiUtil.isClassMember(variable)) {
            addRelevantDef(variable);
          }
        }
      }
    }

    public void visitJSNamespaceDeclaration(JSNamespaceDeclaration namespaceDeclaration) {
      addRelevantDef(namespaceDeclaration);
    }

    @Override
    public void visitJSImportStatement(JSImportStatement importStatement) {
      // import statements are not added to the cache
    }

    @Override
    public void visitTypeScriptImportStatement(TypeScriptImportStatement importStatement) {
      addRelevantDef(importStatement);
    }

    @Override
    public void visitTypeScriptObjectType(TypeScriptObjectType objectType) {
      // Members without a name, such as those that are not JSNamedElement, are skipped.
      for(TypeScriptTypeMember member:objectType.getTypeMembers()) {
        if (member instanceof JSNamedElement) {
          addRelevantDef(member);
        }
      }
    }

    @Override
    public void visitJSUseNamespaceDirective(JSUseNamespaceDirective useNamespaceDirective) {
      final String namespaceToBeUsed = useNamespaceDirective.getNamespaceToBeUsed();
      if (namespaceToBeUsed != null) {
        // The directive is keyed by the namespace it uses rather than by its own name.
        int key = namespaceToBeUsed.hashCode();

        addNamedElement(useNamespaceDirective, key);
      }
    }

    @Override
    public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
      // Bindings are keyed by their own names; a specifier is keyed by its alias when present,
      // else by the referenced name. import {a as b} adds the alias under b, and import {a} adds
      // the specifier itself under a.
      for (ES6ImportedBinding importedBinding : importDeclaration.getImportedBindings()) {
        addRelevantDef(importedBinding);
      }
      for (ES6ImportSpecifier importSpecifier : importDeclaration.getImportSpecifiers()) {
        final ES6ImportSpecifierAlias alias = importSpecifier.getAlias();
        if (alias != null) addRelevantDef(alias);
        else {
          addNamedElement(importSpecifier, importSpecifier.getReferenceName().hashCode());
        }
      }
    }

    @Override
    public void visitES6ExportDeclaration(ES6ExportDeclaration exportDeclaration) {
      // Export specifiers follow the same alias rule as import specifiers.
      for (ES6ExportSpecifier exportSpecifier : exportDeclaration.getExportSpecifiers()) {
        final ES6ExportSpecifierAlias alias = exportSpecifier.getAlias();
        if (alias != null) addRelevantDef(alias);
        else {
          addNamedElement(exportSpecifier, exportSpecifier.getReferenceName().hashCode());
        }
      }
      final ES6ExportedDefaultBinding exportedDefaultBinding = exportDeclaration.getExportedDefaultBinding();
      // A default binding of the export declaration is added under its own name.
      if (exportedDefaultBinding != null) addRelevantDef(exportedDefaultBinding);
    }

    @Override
    public void visitComment(PsiComment comment) {
      // Only comments whose token type marks a directive comment are parsed.
      if (!JSDirectiveCommentUtil.isDirectiveCommentTokenType(comment)) return;
      String text = comment.getText();

      final int bodyStartIndex = JSDirectiveCommentUtil.getGlobalDirectiveBodyStartIndex(text);
      // body: comma separated names, each optionally followed by ':' and a value; 'false' marks the name read-only
      if (bodyStartIndex <= 0 || bodyStartIndex > text.length() - 2) return;
      // The last two characters of the comment text are dropped along with everything before the
      // body start.
      text = text.substring(bodyStartIndex, text.length() - 2);

      for (StringTokenizer t = new StringTokenizer(text, ","); t.hasMoreElements();) {
        String s = t.nextElement();

        int colonIndex = s.indexOf(':');
        boolean readOnly = false;

        if (colonIndex != -1) {
          // Only a value equal to false, ignoring case, marks the name constant; any other value,
          // or none, leaves it writable. For the body "a, b:false, c:true", a and c are writable
          // and b is constant.
          readOnly = StringUtil.equalsIgnoreCase("false", s.substring(colonIndex + 1).trim());
          s = s.substring(0, colonIndex);
        }
        s = s.trim();

        // Names that are not Java identifiers, such as 1x or an empty piece between two commas,
        // are skipped.
        if (StringUtil.isJavaIdentifier(s)) {
          // Every name from a directive comment gets MinorImportance.
          final EnumSet<JSImplicitElement.Property> properties = EnumSet.of(JSImplicitElement.Property.MinorImportance);
          if (readOnly) properties.add(JSImplicitElement.Property.Constant);
          JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(s, comment).setProperties(properties).setType(JSImplicitElement.Type.Variable);
          addRelevantDef(new JSImplicitElementImpl(builder));
        }
      }
    }

    /**
     * Elements without a name are not added; the key is the hash of the name, as in lookups.
     */
    private void addRelevantDef(@NotNull JSElement node) {
      String name = node.getName();
      if (name != null) {
        int key = name.hashCode();

        addNamedElement(node, key);
      }
    }

    private void addNamedElement(final JSElement node, final int key) {
      addElementCompact(myRelevantDefs, node, key);
    }
  }
}
