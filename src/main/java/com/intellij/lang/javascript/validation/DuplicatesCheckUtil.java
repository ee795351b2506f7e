/*
 * Finds declarations that share a name in the same scope in JavaScript, TypeScript and
 * ActionScript code, and reports them through a JSAnnotatorProblemReporter. The three public entry
 * points take a name and the element to highlight from a declaration and pass them to
 * checkForDuplicateDeclaration. That method picks a scope and walks it with a
 * MySinkResolveProcessor, then reports on the matches it collects. The processor's execute drops
 * pairs that may share a name, such as merged TypeScript declarations, overloads, getter and
 * setter pairs, different namespaces, or a static and an instance member. BlockContext and
 * checkVariableScopes limit block-scoped variables to the block, switch or function that holds
 * them. No state is kept between calls: each check builds its own processor and its own set of
 * reported elements.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ecmascript6.psi.ES6ClassExpression;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.inspections.JSDuplicatedDeclarationInspection;
import com.intellij.lang.javascript.inspections.JSRedeclarationOfBlockScopeInspection;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveState;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ObjectUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DuplicatesCheckUtil {

  /**
   * Holds only static methods, so no instances are made.
   */
  private DuplicatesCheckUtil() {
  }

  /**
   * Reports on the declaration's name identifier. Nothing is checked when the element has no name
   * or no identifier to highlight.
   */
  public static void checkDuplicates(@NotNull JSNamedElement node, @NotNull JSAnnotatorProblemReporter reporter) {
    String name = node.getName();
    PsiElement nameIdentifier = node.getNameIdentifier();
    if (name == null || nameIdentifier == null) return;
    checkForDuplicateDeclaration(name, node, nameIdentifier, reporter);
  }

  /**
   * For import bindings the element itself is the highlighted element, so only a missing name
   * stops the check.
   */
  public static void checkImportDuplicates(@NotNull JSPsiNamedElementBase node, @NotNull JSAnnotatorProblemReporter reporter) {
    String name = node.getName();
    if (name == null) return;
    checkForDuplicateDeclaration(name, node, node, reporter);
  }

  /**
   * Takes the name from the identifier's text rather than from getName(). The check runs only when
   * the identifier is followed by nothing, by whitespace or by a token whose type is a
   * JSElementType; any other following token leaves the variable unchecked.
   */
  public static void checkDuplicatesForVariable(@NotNull JSVariable variable, @NotNull JSAnnotatorProblemReporter reporter) {
    PsiElement nameIdentifier = variable.getNameIdentifier();
    if (nameIdentifier == null) return;

    PsiElement next = nameIdentifier.getNextSibling();
    String name = nameIdentifier.getText();
    if (next == null || next.getNode().getElementType() instanceof JSElementType || next instanceof PsiWhiteSpace) {
      checkForDuplicateDeclaration(name, variable, nameIdentifier, reporter);
    }
  }

  /**
   * True only when the element has a computed name that getExpressionAsPropertyName cannot turn
   * into a plain name. The caller skips such results because their name cannot be compared.
   */
  @Contract("null -> false")
  private static boolean isComputedPropName(@Nullable PsiElement result) {
    if (!(result instanceof JSComputedPropertyNameOwner)) return false;
    final ES6ComputedName computedName = ((JSComputedPropertyNameOwner)result).getComputedPropertyName();
    return computedName != null && computedName.getExpressionAsPropertyName() == null;
  }

  /**
   * Core check shared by the entry points: name is the text to match, decl is the declaration, and
   * nameIdentifier receives the report. How far the search reaches depends on the kind of
   * declaration. The result loop reports at most once on nameIdentifier, plus once per duplicated
   * parameter identifier.
   */
  private static void checkForDuplicateDeclaration(@NotNull String name,
                                                   @NotNull PsiElement decl,
                                                   @NotNull PsiElement nameIdentifier,
                                                   @NotNull JSAnnotatorProblemReporter reporter) {
    // Declarations with no export scope are not checked.
    if (ES6PsiUtil.getExportScope(decl) == null) return;
    // Function expressions and TypeScript overload signatures are skipped; overload signatures
    // repeat the implementation's name.
    if ((decl instanceof JSFunctionExpression) ||
        (decl instanceof TypeScriptFunction && ((TypeScriptFunction)decl).isOverloadDeclaration())) {
      return;
    }
    // Only block-scoped non-parameter variables get a context. The EMPTY context means the
    // enclosing var statement is not held by a block, function body, switch case or file the code
    // recognizes, and such declarations are not checked.
    BlockContext blockContext = BlockContext.createBlockContext(decl);
    if (blockContext != null && blockContext.myIsEmpty) return;
    // Without a block context, the scope is the nearest enclosing execution scope, class, object
    // literal, package statement, file or TypeScript type.
    PsiElement scope =
      blockContext != null ? blockContext.myBlock : PsiTreeUtil.getParentOfType(decl, JSExecutionScope.class, JSClass.class,
                                                                                JSObjectLiteralExpression.class, JSPackageStatement.class,
                                                                                PsiFile.class, TypeScriptType.class);
    // Declarations whose nearest scope is a package statement are not checked here.
    if (scope instanceof JSPackageStatement) {
      return;
    }
    else if (scope instanceof JSFile) {
      // A JS file that has a context is replaced by the file holding that context, so the search
      // covers that file.
      if (scope.getContext() != null) scope = scope.getContext().getContainingFile();
    }
    // Inside a class the class itself is the resolve place; otherwise the declaration is.
    PsiElement place = scope instanceof JSClass ? scope : decl;
    final SinkResolveProcessor<?> processor = new MySinkResolveProcessor(name, place, scope, decl);
    // Implicit declarations never count as duplicates.
    processor.setSkipImplicitDeclarations(true);

    // findParent gives the owner of the declaration. When the owner is a class, the processor
    // resolves among that class's members.
    PsiElement parent = JSResolveUtil.findParent(decl);
    JSClass clazz;
    if (parent instanceof JSClass) {
      clazz = (JSClass)parent;
      processor.configureClassScope(clazz);
    }

    // Block-scoped variables start the walk from the deepest last statement of their block, so
    // declarations later in the block are seen too. Other declarations start from themselves.
    PsiElement startFrom = blockContext != null ? blockContext.myLastStatement : decl;
    PsiElement lastParent = null;
    JSClass clazzOfContext = null;
    // Functions other than function properties, non-block variables and namespace declarations are
    // searched from their parent and may be compared with members of a class hierarchy.
    if (decl instanceof JSFunction && !(decl instanceof JSFunctionProperty) ||
        decl instanceof JSVariable && blockContext == null ||
        decl instanceof JSNamespaceDeclaration
      ) {
      // Static declarations are matched against static members, and instance declarations against
      // instance members.
      processor.getAccessibilityProcessingHandler().setProcessStatics(
        JSPsiImplUtils.hasModifier((JSAttributeListOwner) decl, JSAttributeList.ModifierType.STATIC)
      );

      // For a class parent the walk begins at the class; for another parent it begins at the
      // parent's first child. XmlBackedJSClass parents keep the start point chosen above.
      if (!(parent instanceof XmlBackedJSClass)) {
        if (parent instanceof JSClass) {
          lastParent = parent;
        }
        else if (parent != null) {
          lastParent = parent.getFirstChild();
        }
        startFrom = parent;
      }

      // configure to check overriding
      clazzOfContext = getClassForHierarchyCheck(decl);

      // When the hierarchy class differs from the direct parent, its scope is configured as well.
      // setToProcessHierarchy lets members of that class hierarchy count as duplicates.
      if (clazzOfContext != null) {
        if (parent != clazzOfContext) {
          processor.configureClassScope(clazzOfContext);
        }
        processor.setToProcessHierarchy(true);
      }
    }
    // Chooses the walk. ActionScript walks up the tree from startFrom to scope. A property of an
    // object literal is compared only with declarations in that literal. Everything else goes
    // through processDuplicateDeclarations.
    processor.setLocalResolve(true);
    if (DialectDetector.isActionScript(decl)) {
      JSResolveUtil.treeWalkUp(processor, startFrom, lastParent, startFrom, scope);
    }
    else if (decl instanceof JSProperty && parent instanceof JSObjectLiteralExpression) {
      // search inside object literal
      JSResolveUtil.processDeclarationsInScope((JSObjectLiteralExpression) parent, processor, ResolveState.initial(), lastParent, startFrom);
    }
    else {
      JSTreeUtil.processDuplicateDeclarations(decl, processor);
    }

    final List<PsiElement> results = processor.getResults();

    // A null list means nothing matched.
    if (results == null) return; // no duplications
    // Identifiers already reported on, so that each gets one problem even when several results
    // match.
    Set<PsiElement> reported = new HashSet<>();
    for (PsiElement result : results) {
      // Skips non-JS results, the scope element itself, invalidated elements and results with
      // computed names that cannot be compared.
      if (!(result instanceof JSElement)) continue;

      if (result == scope) continue;
      if (!result.isValid()) continue;

      if (isComputedPropName(result)) continue;

      // Applies when decl is a #-private item and both sides are qualified attribute-list owners.
      // If their access types differ and one of them is private, the whole check ends with no
      // report.
      if (result instanceof JSAttributeListOwner &&
          result instanceof JSQualifiedNamedElement &&
          decl instanceof JSAttributeListOwner &&
          decl instanceof JSQualifiedNamedElement &&
          JSUtils.isPrivateSharpItem(decl)

      ) {
        JSAttributeList.AccessType resultAccessType = JSPsiImplUtils.getAccessType((JSQualifiedNamedElement)result);
        JSAttributeList.AccessType declAccessType = JSPsiImplUtils.getAccessType((JSQualifiedNamedElement)decl);
        if (
          (resultAccessType == JSAttributeList.AccessType.PRIVATE || declAccessType == JSAttributeList.AccessType.PRIVATE) &&
          resultAccessType != declAccessType
        ) {
          return; // do not check private #names
        }
      }

      // A duplicate whose owner has the qualified name Object ends the check with no report.
      PsiElement resultParent = JSResolveUtil.findParent(result);

      if (resultParent instanceof JSQualifiedNamedElement &&
          "Object".equals(((JSQualifiedNamedElement)resultParent).getQualifiedName())) {
        return;
      }

      ProblemHighlightType highlightType = getHighlightTypeWhenDuplicateFound(result, decl);

      final boolean isActionScript = DialectDetector.isActionScript(decl);
      // Outside ActionScript, a duplicated parameter is reported on itself, once per parameter
      // identifier, unless decl is block-scoped. When decl is also a parameter, its own report is
      // skipped. So in f(a, a) the check of each a reports the other a.
      if (
        !isActionScript && result instanceof JSParameter &&
        !(decl instanceof JSVariable && ((JSVariable)decl).hasBlockScope()) &&
        reported.add(((JSParameter)result).getNameIdentifier())
      ) {
        reporter.registerProblem(result, JSBundle.message("javascript.validation.message.duplicate.declaration"), highlightType,
                                 JSDuplicatedDeclarationInspection.SHORT_NAME,
                                 new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result));
        if (decl instanceof JSParameter) continue;
      }

      // nameIdentifier is the same on every pass. After the first result gets this far, all later
      // ones are skipped, so decl gets at most one report.
      if (!reported.add(nameIdentifier)) {
        continue;
      }

      // ActionScript members with a hierarchy class get a namespace-aware check first. When it
      // reports, or finds two functions in one namespace, the loop ends.
      if (isActionScript && clazzOfContext != null && scope != null) {
        if (actionScriptCheck(name, decl, nameIdentifier, reporter, scope, result, resultParent)) return;
      }

      // Block-scoped decls get an error whose wording depends on whether the earlier binding is
      // also block-scoped. Either way the check ends after it.
      if (decl instanceof JSVariable && ((JSVariable)decl).hasBlockScope()) {
        if ((result instanceof JSVariable) && ((JSVariable)result).hasBlockScope()) {
          reporter.registerProblem(nameIdentifier, JSBundle.message("javascript.validation.message.redeclaration.of.block.scope"),
                                   ProblemHighlightType.GENERIC_ERROR,
                                   JSRedeclarationOfBlockScopeInspection.SHORT_NAME, new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result));
        }
        else {
          reporter.registerProblem(nameIdentifier, JSBundle.message("javascript.validation.message.redeclaration.of.block.scope.in.scope.of.var"),
                                   ProblemHighlightType.GENERIC_ERROR,
                                   JSRedeclarationOfBlockScopeInspection.SHORT_NAME, new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result));
        }
        return;
      }
      // A declaration that is not block-scoped, meeting a block-scoped binding, is also an error.
      if ((result instanceof JSVariable) && ((JSVariable)result).hasBlockScope()) {
        reporter.registerProblem(nameIdentifier, JSBundle.message("javascript.validation.message.redeclaration.of.var.in.scope.of.block.scope"),
                                 ProblemHighlightType.GENERIC_ERROR,
                                 JSRedeclarationOfBlockScopeInspection.SHORT_NAME, new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result));
        return;
      }

      // In ES6, a getter or setter sharing its name with a field is not reported, whichever of the
      // two is decl.
      if (DialectDetector.isES6(decl)) {
        JSFunction function =
          decl instanceof JSFunction ? (JSFunction)decl : result instanceof JSFunction ? (JSFunction)result : null;
        if (function != null && (function.isGetProperty() || function.isSetProperty())) {
          if ((decl instanceof JSFunction
               ? ObjectUtils.tryCast(result, JSField.class)
               : ObjectUtils.tryCast(decl, JSField.class)) != null) {
            return;
          }
        }
      }

      // Any pair that reaches here is reported as a plain duplicate declaration, with the
      // highlight type chosen above.
      reporter.registerProblem(nameIdentifier,
                               JSBundle.message("javascript.validation.message.duplicate.declaration"), highlightType,
                               JSDuplicatedDeclarationInspection.SHORT_NAME,
                               new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result));
    }
  }

  /**
   * Symmetric: true when either side, taken as left, may share its name with the other.
   */
  private static boolean isMergeDeclaration(@NotNull PsiElement decl, @NotNull PsiElement result) {
    return isLeftMergeDeclaration(decl, result) || isLeftMergeDeclaration(result, decl);
  }

  /**
   * Lists the left-hand kinds that may share a name with a right-hand kind, and returns false for
   * anything unlisted. For example, a TypeScriptClass merges only with a TypeScriptInterface, and
   * a TypeScriptEnum only with another enum. Import specifiers and imported bindings merge with
   * anything except each other, so two imports of one name are still compared.
   */
  private static boolean isLeftMergeDeclaration(@NotNull PsiElement left, @NotNull PsiElement right) {
    if (left instanceof ES6ImportSpecifier) {
      return !(right instanceof ES6ImportSpecifier) && !(right instanceof ES6ImportedBinding);
    }
    if (left instanceof ES6ImportedBinding) {
      return !(right instanceof ES6ImportSpecifier) && !(right instanceof ES6ImportedBinding);
    }
    // In TypeScript, modules, import/export parts, export aliases and import statements merge with
    // anything.
    if (DialectDetector.isTypeScript(left) && (left instanceof TypeScriptModule ||
                                               left instanceof ES6ImportExportDeclarationPart ||
                                               left instanceof ES6ExportSpecifierAlias ||
                                               left instanceof TypeScriptImportStatement)) {
      return true;
    }
    if (left instanceof ES6ClassExpression) {
      return true;
    }
    if (left instanceof TypeScriptClass) {
      return right instanceof TypeScriptInterface;
    }
    if (left instanceof TypeScriptFunctionSignature) {
      return !(right instanceof TypeScriptPropertySignature);
    }
    if (left instanceof TypeScriptPropertySignature) {
      return !(right instanceof TypeScriptTypeMember);
    }
    if (left instanceof TypeScriptFunction) {
      return right instanceof TypeScriptCompileTimeType;
    }
    if (left instanceof TypeScriptEnum) {
      return right instanceof TypeScriptEnum;
    }
    if (left instanceof TypeScriptVariable) {
      return right instanceof TypeScriptCompileTimeType;
    }
    if (left instanceof TypeScriptTypeAlias) {
      return right instanceof TypeScriptVariable || right instanceof TypeScriptFunction;
    }
    if (left instanceof TypeScriptInterface) {
      return !(right instanceof TypeScriptTypeAlias) && !(right instanceof TypeScriptEnum);
    }
    return false;
  }

  /**
   * Returns the class whose hierarchy is searched for same-named members. Returns null for
   * override and static members and for ES6 class implementations, which are not compared with
   * inherited members.
   */
  private static JSClass getClassForHierarchyCheck(@NotNull PsiElement decl) {
    if (JSPsiImplUtils.hasModifier((JSAttributeListOwner) decl, JSAttributeList.ModifierType.OVERRIDE)) return null;
    if (JSPsiImplUtils.hasModifier((JSAttributeListOwner) decl, JSAttributeList.ModifierType.STATIC)) return null;
    if (JSClassUtils.isES6ClassImplementation(decl)) return null;

    return JSResolveUtil.getClassOfContext(decl);
  }

  /**
   * Returns true when the caller should stop: either a conflict was reported, or two functions in
   * one namespace were found outside the scope. problemWithinScope holds when result lies inside
   * scope, meaning its common parent with the scope's first child is scope. For an XmlFile scope
   * it also holds when result and decl share a parent. In both cases false is returned and the
   * ordinary reports follow.
   */
  private static boolean actionScriptCheck(@NotNull String name,
                                           @NotNull PsiElement decl,
                                           @NotNull PsiElement nameIdentifier,
                                           @NotNull JSAnnotatorProblemReporter reporter,
                                           @NotNull PsiElement scope,
                                           PsiElement result,
                                           PsiElement resultParent) {
    // decl, result have same name
    boolean problemWithinScope =
      (scope instanceof XmlFile && resultParent == JSResolveUtil.findParent(decl)) ||
      PsiTreeUtil.findCommonParent(result, scope.getFirstChild()) == scope;

    if (!problemWithinScope) {
      // Namespace of result, for example "public" or "internal", used in the message below.
      String namespace = getActionScriptNamespace(result);

      // Two functions in the same namespace, with result outside the scope, end the check without
      // a report.
      if (decl instanceof JSFunction && result instanceof JSFunction
          && getActionScriptNamespace(decl).equals(getActionScriptNamespace(result))) {
        return true;
      }

      // A conflicting member of another class is reported with its full name; for name foo in
      // class a.Base the text gets "a.Base.foo" and the result's namespace.
      if (resultParent instanceof JSClass) {
        String qualifiedName = ((JSClass) resultParent).getQualifiedName();
        String message = JSBundle.message("javascript.validation.message.conflicting.definition.was.found.with.the.same.name",
                                          qualifiedName + "." + name, namespace);
        reporter.registerProblem(nameIdentifier,
                                 message,
                                 getHighlightTypeWhenDuplicateFound(result, decl),
                                 JSDuplicatedDeclarationInspection.SHORT_NAME);
        return true;
      }
    }
    return false;
  }

  /**
   * True when letVar sits in a var statement, and its common parent with element is either the
   * block holding that statement or, for a function body, the function itself. So a parameter of a
   * function and a let at the top level of its body count as sharing a scope.
   */
  private static boolean isInLetScope(@NotNull JSVariable letVar, @NotNull PsiElement element) {
    PsiElement parent = letVar.getParent();
    // let scope is only for let var statements
    if (parent instanceof JSVarStatement) {
      PsiElement blockStatement = parent.getParent();
      PsiElement anotherPossibleCommonParent = blockStatement;
      if (blockStatement instanceof JSBlockStatement && blockStatement.getParent() instanceof JSFunction) {
        anotherPossibleCommonParent = blockStatement.getParent();
      }

      PsiElement commonParent = PsiTreeUtil.findCommonParent(letVar, element);
      return (commonParent == blockStatement || commonParent == anotherPossibleCommonParent);
    }

    return false;
  }

  /**
   * Two local classes are kept as duplicates only when both have non-empty contexts with the same
   * block. Every other pair passes through.
   */
  private static boolean checkClassScopes(@NotNull PsiElement decl, @NotNull PsiElement result) {
    if ((decl instanceof JSClass) && (result instanceof JSClass)) {
      if (ES6PsiUtil.isLocalClass(((JSClass)decl)) && ES6PsiUtil.isLocalClass(((JSClass)result))) {
        final BlockContext declContext = BlockContext.createBlockContextForClass((JSClass)decl);
        final BlockContext elementContext = BlockContext.createBlockContextForClass((JSClass)result);
        if (declContext != null && elementContext != null) {
          return !declContext.myIsEmpty && !elementContext.myIsEmpty && declContext.myBlock == elementContext.myBlock;
        }
        else {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Resolve processor that collects same-named declarations for one decl. Its sink ignores
   * candidate results, so only elements passed on to super.execute can end up in getResults.
   */
  private static class MySinkResolveProcessor extends SinkResolveProcessor<ResolveResultSink> {
    private final PsiElement myDecl;

    MySinkResolveProcessor(String name, PsiElement place, PsiElement scope, PsiElement decl) {
      super(name, place, new ResolveResultSink(scope, name) {
        @Override
        public void addCandidateResult(PsiElement element, boolean isCompleteMatch, @Nullable final String problemKey) {
        }
      });

      myDecl = decl;
    }

    /**
     * Returning true skips element and continues the walk, while returning false stops it. Only
     * elements that pass every filter reach super.execute.
     */
    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      if (element == myDecl) return true;
      // For a parameter only elements under the same parent are compared; the first element found
      // under another parent stops the walk.
      if (myDecl instanceof JSParameter) {
        if (myDecl.getParent() != element.getParent()) {
          return false;
        }
      }

      if (isMergeDeclaration(myDecl, element)) {
        return true;
      }

      // TypeScript overload implementations, overload signatures and ambient declarations do not
      // clash with another function of the same name.
      if (element instanceof TypeScriptFunction && myDecl instanceof TypeScriptFunction) {
        if (((TypeScriptFunction)myDecl).isOverloadImplementation() ||
            ((TypeScriptFunction)element).isOverloadDeclaration() ||
            TypeScriptPsiUtil.isAmbientDeclaration(element)) {
          return true;
        }
      }

      // Pairs separated by block scoping, or local classes in different blocks, are not
      // duplicates.
      if (!checkVariableScopes(myDecl, element)) return true;
      if (!checkClassScopes(myDecl, element)) return true;

      // A getter and a setter of one name are allowed, both as functions and as object literal
      // properties.
      if (element instanceof JSFunction && myDecl instanceof JSFunction) {
        // case getter & setter
        final JSFunction declFunction = (JSFunction)myDecl;
        final JSFunction elementFunction = (JSFunction)element;
        if (
          (declFunction.isGetProperty() && elementFunction.isSetProperty()) ||
          (declFunction.isSetProperty() && elementFunction.isGetProperty())
          ) return true;
      }
      else if (element instanceof JSProperty && myDecl instanceof JSProperty) {
        final JSProperty elementProperty = (JSProperty)element;
        final JSProperty declProperty = (JSProperty)myDecl;

        if (
          (declProperty.isGetProperty() && elementProperty.isSetProperty()) ||
          (declProperty.isSetProperty() && elementProperty.isGetProperty())
          ) return true;
      }

      // A function directly inside the class being checked may share the class's name.
      if (element instanceof JSFunction && myDecl instanceof JSClass) {
        if (element.getParent() == myDecl) return true;
      }

      // For attribute-list owners and import aliases or bindings, several cases mean there is no
      // clash: different namespace values, different conditional-compile variable text, or a
      // namespace on only one side.
      if (isScopeNamedElement(element) &&
          isScopeNamedElement(myDecl)
        ) {
        JSAttributeList attrList = element instanceof JSAttributeListOwner ?
                                             ((JSAttributeListOwner) element).getAttributeList() :
                                             null;
        JSAttributeList attrList2 = myDecl instanceof JSAttributeListOwner ?
                                              ((JSAttributeListOwner) myDecl).getAttributeList() :
                                              null;
        if (attrList != null &&
            attrList2 != null
          ) {
          String ns = JSResolveUtil.getNamespaceValue(attrList);
          String ns2 = JSResolveUtil.getNamespaceValue(attrList2);
          if ((ns != null && !ns.equals(ns2)) || (ns2 != null && !ns2.equals(ns))) {
            return true;
          }

          // check compile time conditions
          JSConditionalCompileVariableReference conditionalCompileVar = attrList.getConditionalCompileVariableReference();
          JSConditionalCompileVariableReference conditionalCompileVar2 = attrList2.getConditionalCompileVariableReference();

          if (conditionalCompileVar != null && conditionalCompileVar2 != null) {
            JSReferenceExpression expression = conditionalCompileVar.getExpression();
            JSReferenceExpression expression2 = conditionalCompileVar2.getExpression();

            if (expression != null && expression2 != null && !expression.getText().equals(expression2.getText())) {
                return true;
            }
          }
        } else if (attrList != null && attrList.getNamespace() != null ||
                   attrList2 != null && attrList2.getNamespace() != null) {
          return true;
        }

        // A static and an instance member may share a name. The pair is kept only when both are
        // static or both are not.
        boolean notStatic2 = (attrList2 == null || !attrList2.hasModifier(JSAttributeList.ModifierType.STATIC));
        boolean notStatic = (attrList == null || !attrList.hasModifier(JSAttributeList.ModifierType.STATIC));
        if (notStatic2 && !notStatic || notStatic && !notStatic2
          ) return true;
      }

      // Implicit elements and definition expressions are never reported as duplicates.
      if (element instanceof ImplicitJSVariableImpl || element instanceof JSImplicitElement) return true;
      if (element instanceof JSDefinitionExpression) {
        return true;
      }
      return super.execute(element, state);
    }

    private static boolean isScopeNamedElement(@NotNull final PsiElement element) {
      return element instanceof JSAttributeListOwner ||
          (element instanceof ES6ImportSpecifierAlias) ||
          (element instanceof ES6ImportedBinding);
    }
  }

  /**
   * Holds the element that bounds a block-scoped declaration (myBlock) and the deepest last
   * statement within it (myLastStatement), where the walk starts. The shared EMPTY instance marks
   * a declaration whose holder is not recognized; callers then skip the check.
   */
  private static class BlockContext {
    private static final BlockContext EMPTY = new BlockContext(true, null, null);

    private final boolean myIsEmpty;
    private final PsiElement myBlock;
    private final PsiElement myLastStatement;

    private BlockContext(boolean empty, PsiElement block, PsiElement lastStatement) {
      myIsEmpty = empty;
      myBlock = block;
      myLastStatement = lastStatement;
    }

    @Nullable
    public static BlockContext createBlockContext(@NotNull PsiElement decl) {
      // Returns null for anything but a block-scoped non-parameter variable, so the caller falls
      // back to the general scope.
      if (decl instanceof JSVariable && ((JSVariable)decl).hasBlockScope() && !(decl instanceof JSParameter)) {
        final PsiElement parent = PsiTreeUtil.getParentOfType(decl, JSVarStatement.class);
        return getContext(parent);
      }
      return null;
    }

    @Nullable
    public static BlockContext createBlockContextForClass(@NotNull JSClass decl) {
      return getContext(decl);
    }

    /**
     * Picks the holder from the statement's parent: a case clause maps to its switch, a function
     * body to its function, and any other block or a file to itself. A function body with no
     * usable children falls back to the block. Returns EMPTY when nothing applies or the holder
     * has no statements, so it never returns null.
     */
    private static BlockContext getContext(@Nullable PsiElement statement) {
      if (statement != null) {
        final PsiElement grand = statement.getParent();
        if (grand instanceof JSCaseClause && grand.getParent() instanceof JSSwitchStatement) {
          final PsiElement switchStatement = grand.getParent();
          final BlockContext prev = createBlockContextForBlockHolder(switchStatement);
          if (prev != null) {
            return prev;
          }
        }
        if (grand instanceof JSBlockStatement && grand.getParent() instanceof JSFunction) {
          final BlockContext prev = createBlockContextForBlockHolder(grand.getParent());
          if (prev != null) {
            return prev;
          }
        }
        if (grand instanceof JSBlockStatement || grand instanceof PsiFile) {
          final BlockContext prev = createBlockContextForBlockHolder(grand);
          if (prev != null) {
            return prev;
          }
        }
      }
      return EMPTY;
    }

    @Nullable
    private static BlockContext createBlockContextForBlockHolder(PsiElement grand) {
      JSElement last = getLastChild(grand);
      JSElement prev = last;
      boolean hadBlock = grand instanceof JSBlockStatement;

      while(last != null) {
        prev = last;
        boolean isBlock = last instanceof JSBlockStatement;
        last = hadBlock && isBlock ? null : getLastChild(last);
        if (isBlock) hadBlock = true;
      }

      if (prev != null) {
        return new BlockContext(false, grand, prev);
      }
      return null;
    }

    @Nullable
    private static JSElement getLastChild(PsiElement grand) {
      JSElement last = null;
      for (final JSElement next : SyntaxTraverser.psiTraverser().children(grand).filter(JSElement.class)) {
        if (next instanceof JSCaseClause || next instanceof JSSourceElement) last = next;
      }
      return last;
    }
  }

  /**
   * True means the pair may still be duplicates. Two block-scoped variables with contexts must
   * share the same non-empty block. A let and a var count only when one lies inside the let's
   * scope, as in isInLetScope. Pairs with no block-scoped side always pass.
   */
  private static boolean checkVariableScopes(final PsiElement decl, final PsiElement result) {
    final boolean
      resultIsLet = (result instanceof JSVariable) && ((JSVariable)result).hasBlockScope();
    final boolean
      declIsLet = (decl instanceof JSVariable) && ((JSVariable)decl).hasBlockScope();
    if (declIsLet || resultIsLet) {
      final BlockContext declContext = BlockContext.createBlockContext(decl);
      final BlockContext elementContext = BlockContext.createBlockContext(result);
      if (declIsLet && resultIsLet && declContext != null && elementContext != null) {
        return !declContext.myIsEmpty && !elementContext.myIsEmpty && declContext.myBlock == elementContext.myBlock;
      }
      if (resultIsLet && isInLetScope(((JSVariable)result), decl)) return true;
      if (declIsLet && isInLetScope(((JSVariable)decl), result)) return true;
      return false;
    }

    return true;
  }

  @NotNull
  private static String getActionScriptNamespace(final PsiElement result) {
    String namespace = "internal";

    if (result instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)result).getAttributeList();

      if (attributeList != null) {
        JSAttributeList.AccessType accessType = attributeList.getAccessType();

        if (accessType == JSAttributeList.AccessType.PUBLIC) {
          namespace = "public";
        }
        else if (accessType == JSAttributeList.AccessType.PROTECTED || accessType == JSAttributeList.AccessType.PRIVATE) {
          namespace = "protected";
        }
        else if (accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) {
          String ns = JSResolveUtil.getNamespaceValue(attributeList);
          if (ns != null) namespace = ns;
        }
      }
    }
    return namespace;
  }

  /**
   * In ECMA_SCRIPT_L4 files duplicates are errors, except when result is a parameter and decl is
   * not, or when both are non-parameter variables owned by functions. Elsewhere, two parameters or
   * two properties in EcmaScript 5 code are errors. Every other case gets
   * GENERIC_ERROR_OR_WARNING.
   */
  private static ProblemHighlightType getHighlightTypeWhenDuplicateFound(final PsiElement result, final PsiElement decl) {
    // duplicated definitions in ActionScript files are errors by default
    boolean unconditionalError = decl.getContainingFile().getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;

    if (unconditionalError) {
      PsiElement declParent = JSResolveUtil.findParent(decl);
      PsiElement resultParent = JSResolveUtil.findParent(result);
      if (result instanceof JSParameter && !(decl instanceof JSParameter) ||
          decl instanceof JSVariable && !(decl instanceof JSParameter)
          && result instanceof JSVariable && isLocalVar(declParent) && isLocalVar(resultParent)
         ) {
        unconditionalError = false;
      }
    }
    else if ((result instanceof JSParameter && decl instanceof JSParameter || result instanceof JSProperty && decl instanceof JSProperty) &&
        JSResolveUtil.isEcmaScript5(decl)) {
      unconditionalError = true;
    }
    return unconditionalError ? ProblemHighlightType.GENERIC_ERROR : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }

  /**
   * True when the owner is a JSFunction or lies inside one.
   */
  private static boolean isLocalVar(final PsiElement declParent) {
    return PsiTreeUtil.getNonStrictParentOfType(declParent, JSFunction.class) != null;
  }
}
