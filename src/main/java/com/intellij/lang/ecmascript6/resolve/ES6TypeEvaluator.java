/*
 * Extends the generic JavaScript type evaluator to handle ES6, TypeScript and Flow constructs:
 * import and export bindings, export assignments, spread, import.meta, class expressions,
 * do-expressions, dynamic import calls, tagged templates and const Symbol() initializers.
 * Overridden hooks from the base evaluator send each resolved element or expression to a matching
 * adder, which calls addType, evaluateTypes or the shared type processor with the shared
 * evaluation context. Every type that reaches doAddType is first checked for a RegExpExecArray
 * coming from exec on a regex literal. Such a type is intersected with a record describing the
 * literal's named capture groups.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6DoExpression;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.FlowJSDeclareExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSWrapInPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUniqueSymbolTypeImpl;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.NotNullFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6TypeEvaluator extends JSTypeEvaluator {
  /**
   * Matches only named types whose qualified name is RegExpExecArray. It is applied to a single
   * type and also to each member of a union or intersection.
   */
  private static final Predicate<JSType> IS_REG_EXP_EXEC_ARRAY =
    (type) -> type instanceof JSNamedType && "RegExpExecArray".equals(JSTypeUtils.getQualifiedNameMatchingType(type, false));

  @Deprecated
  public ES6TypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    super(context, processor);
  }

  public ES6TypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    super(context, processor, helper);
  }

  /**
   * Returning true means the element was fully handled here and the base class is not consulted. A
   * JSExportAssignment is evaluated here and then still passed to the base implementation, because
   * that branch does not return.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    // An export alias is resolved through its parent specifier. The branch returns true even when
    // the parent is not a specifier, so the base evaluator never sees a bare alias.
    if (resolveResult instanceof ES6ExportSpecifierAlias) {
      resolveResult = resolveResult.getParent();
      if (resolveResult instanceof ES6ExportSpecifier) {
        final ES6ExportSpecifier specifier = (ES6ExportSpecifier)resolveResult;
        // The lambda adds types only as a side effect; its null return value carries no result.
        processItem(specifier, () -> {
          final ResolveResult[] exportSpecifierResults = specifier.multiResolve(false);
          for (ResolveResult result : exportSpecifierResults) {
            // Invalid resolve results and results without an element are skipped, so a partly
            // failed multi-resolve still contributes its good targets.
            if (result.isValidResult()) {
              final PsiElement element = result.getElement();
              if (element != null) {
                addTypeFromResolvedImport(element);
              }
            }
          }
          return null;
        });
      }
      return true;
    }
    else if (resolveResult instanceof ES6ImportedExportedDefaultBinding) {
      // A default binding may point at several elements, for example an export assignment and a
      // module file. Each one is dispatched through addTypeFromResolvedImport.
      Collection<PsiElement> referencedElements = ((ES6ImportedExportedDefaultBinding)resolveResult).findReferencedElements();
      for (PsiElement referencedElement : referencedElements) {
        addTypeFromResolvedImport(referencedElement);
      }

      PsiElement parent = resolveResult.getParent();
      // A JSDoc type above the import declaration is used only when the declaration has no named
      // specifiers. In TypeScript it is also used only when resolution found nothing, so resolved
      // TypeScript types are not mixed with a doc-comment type.
      if (parent instanceof ES6ImportDeclaration &&
          ((ES6ImportDeclaration)parent).getImportSpecifiers().length == 0 &&
          (!DialectDetector.isTypeScript(parent) || referencedElements.size() == 0)) {
        JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(parent);
        if (docComment != null) {
          String type = docComment.getType();
          if (type != null) {
            addType(JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(docComment, true)), resolveResult);
          }
        }
      }

      // When nothing resolved, the binding itself goes to the type processor, so it still produces
      // a result.
      if (referencedElements.isEmpty()) {
        myTypeProcessor.processResolvedElement(resolveResult, myContext);
      }

      // The local name is added whether or not any referenced element was found.
      addTypeFromLocalName(((ES6ImportedExportedDefaultBinding)resolveResult));
      return true;
    }
    else if (resolveResult instanceof ES6ImportSpecifierAlias) {
      addTypeFromES6ImportSpecifier(((ES6ImportSpecifierAlias)resolveResult));
      return true;
    }
    else if (resolveResult instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)resolveResult);
    }
    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * The aliased element, when found, is evaluated inside processItem. The local name is added in
   * either case.
   */
  private void addTypeFromES6ImportSpecifier(ES6ImportSpecifierAlias resolveResult) {
    final PsiElement aliasedElement = resolveResult.findAliasedElement();
    if (aliasedElement != null) {
      processItem(aliasedElement, () -> addTypeFromResolveResult(aliasedElement));
    }
    addTypeFromLocalName(resolveResult);
  }

  /**
   * Dispatches by target kind: export assignment, module file, stylesheet (handed unchanged to the
   * processor) or any other element. A null element adds nothing.
   */
  protected void addTypeFromResolvedImport(PsiElement referencedElement) {
    if (referencedElement instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)referencedElement);
    }
    else if (referencedElement instanceof JSFile) {
      addTypeFromExternalModuleReferenceResolveResult(referencedElement);
    }
    else if (referencedElement instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(referencedElement, myContext);
    }
    else if (referencedElement != null) {
      addTypeFromResolveResult(referencedElement);
    }
  }

  /**
   * Uses the stub-safe element, so most branches work from stubs without loading the AST.
   */
  protected void evaluateExportAssignment(@NotNull JSExportAssignment assignment) {
    final JSElement element = assignment.getStubSafeElement();
    // In a Flow declare-export, the element is cast to a type declaration, and its declared type
    // is added with the explicit-type marker.
    if (assignment instanceof FlowJSDeclareExportDeclaration) {
      if (element != null) {
        addType(((JSTypeDeclaration)element).getJSType(), EXPLICIT_TYPE_MARKER_ELEMENT);
      }
    }
    else if (element instanceof JSClass ||
             (element != null && !(element instanceof JSExpression)) /* declarations are resolved directly */) {
      // This branch takes classes and every non-null element that is not an expression. The later
      // branches therefore see only null or expression elements.
      addTypeFromResolveResult(element);
    }
    else if (element instanceof JSFunction) {
      // Reached only for a function that is also an expression, because any non-expression
      // function is taken by the branch above.
      processFunction((JSFunction)element);
    }
    else if (element instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression(
        (JSObjectLiteralExpression)element,
        false
      );
    }
    else {
      // In TypeScript, when no stub element exists, the tree is loaded explicitly to read the
      // expression. Otherwise the element is already known to be an expression, so the cast holds.
      if (DialectDetector.isTypeScript(assignment)) {
        JSExpression exportDefaultAssignmentExpression = element == null
          ? AstLoadingFilter.forceAllowTreeLoading(
            assignment.getContainingFile(),
            () -> assignment.getExpression()
          )
          : (JSExpression)element;
        if (exportDefaultAssignmentExpression != null) {
          evaluateTypes(exportDefaultAssignmentExpression);
        }
      }
      else if (element instanceof JSAssignmentExpression) {
        // For an assignment such as a.b = value, the type comes from the definition (left-hand)
        // side, and the return skips the declared-type fallback.
        final JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)element).getDefinitionExpression();
        if (definitionExpression != null) {
          addTypeFromDefExpr(definitionExpression);
          return;
        }
      }
      else if (element != null) {
        evaluateTypes((JSExpression)element);
        return;
      }

      // Reached after the TypeScript branch, and in other dialects when the element is null or is
      // an assignment without a definition expression. In TypeScript, both the evaluated
      // expression and this declared type may therefore be added.
      if (assignment instanceof ES6ExportDefaultAssignment) {
        final JSType type = ((ES6ExportDefaultAssignment)assignment).getJSType();
        if (type != null) addType(type, assignment);
      }
    }
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    if (rawqualifier instanceof JSSpreadExpression) {
      // For ...xs, the operand's type is wrapped in a spread type. If the operand type is unknown,
      // evaluation falls through to the checks below and finally to the base class.
      JSType expressionType = getExpressionTypeInContext(((JSSpreadExpression)rawqualifier).getExpression());
      
      if (expressionType != null) {
        addType(new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(rawqualifier, true), expressionType), rawqualifier);
        return true;
      }
    }
    // import.meta gets the named type ImportMeta. The type source is marked explicit only in
    // TypeScript. No return follows, so the base evaluator also runs.
    if (rawqualifier instanceof Es6MetaProperty && ((Es6MetaProperty)rawqualifier).getKind() == Es6MetaProperty.Kind.ImportMeta) {
      addType(JSNamedTypeFactory.createType("ImportMeta", JSTypeSourceFactory.createTypeSource(rawqualifier, DialectDetector.isTypeScript(rawqualifier)), JSTypeContext.INSTANCE),
              rawqualifier);
    }
    else if (rawqualifier instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)rawqualifier);
      return true;
    }
    else if (rawqualifier instanceof ES6DoExpression) {
      ES6DoExpression doExpression = (ES6DoExpression)rawqualifier;
      // A do-expression's value is taken from its last statement, and only when that statement is
      // an expression statement. An empty body gives null from getLastElement, so nothing is
      // added. Either way, evaluation continues in the base class.
      JSSourceElement lastStatement = ArrayUtil.getLastElement(doExpression.getStatementListItems());
      
      JSExpressionStatement expressionStatement = lastStatement instanceof JSExpressionStatement
                                                  ? (JSExpressionStatement)lastStatement
                                                  : null;
      
      if (expressionStatement != null) {
        JSExpression expression = expressionStatement.getExpression();
        
        if (expression != null) evaluateTypes(expression);
      }
    }
    else if (rawqualifier instanceof ES6ImportCall) {
      ES6ImportCall importCall = ((ES6ImportCall)rawqualifier);
      // An import call nested inside a TypeScript single type, as in typeof import('m'), is a type
      // query and is not wrapped. A runtime import() pushes a promise-wrapping element onto the
      // context before the module type is added.
      boolean isImportType = importCall.getContext() != null && importCall.getContext().getContext() instanceof TypeScriptSingleType;
      if (!isImportType) {
        myContext.pushJSElementToApply(new JSWrapInPromiseTypeElement(importCall));
      }
      addTypeFromImportCall(importCall);
      return true;
    }
    else if (rawqualifier instanceof ES6TaggedTemplateExpression) {
      ES6TaggedTemplateExpression taggedTemplate = (ES6TaggedTemplateExpression)rawqualifier;
      // A tagged template is evaluated like a call: the tag expression is evaluated while a call
      // element built from the template is applied. The element applies only for the duration of
      // the lambda.
      JSApplyCallElement elementToApply = JSApplyCallElement.fromTaggedTemplateExpression(taggedTemplate);
      myContext.processWithJSElementToApply(elementToApply, () -> {
        evaluateTypes(elementToApply.getMethodExpression());
      });
      return true;
    }
    return super.evaluateDialectSpecificTypes(rawqualifier);
  }
  
  @Override
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // In TypeScript, a const initialized with Symbol() gets a unique symbol type instead of the
    // call's return type.
    if (DialectDetector.isTypeScript(callExpression) && addUniqueSymbolForConst(callExpression)) return;
    super.evaluateCallExpressionTypes(callExpression);
  }
  
  private boolean addUniqueSymbolForConst(@NotNull JSCallExpression callExpression) {
    // The nearest enclosing field variable must be const, and its initializer must be exactly this
    // call. So const s = Symbol() qualifies, but the inner Symbol() call in const s = f(Symbol())
    // does not.
    JSFieldVariable variable = PsiTreeUtil.getContextOfType(callExpression, JSFieldVariable.class);
    if (variable != null && variable.isConst() && variable.getInitializerOrStub() == callExpression) {
      JSExpression methodExpression = callExpression.getMethodExpression();
      if(!(methodExpression instanceof JSReferenceExpression)) return false;
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();
      // Only the reference name is compared, so any method expression named Symbol passes this
      // check.
      if(!"Symbol".equals(referencedName)) return false;
      
      // The unique symbol type is attached to the variable rather than to the call, with an
      // explicit type source.
      addType(
        new JSUniqueSymbolTypeImpl(JSTypeSourceFactory.createTypeSource(variable, true), JSTypeContext.INSTANCE, true),
        variable
      );
      
      return true;
    }
    return false;
  }

  @Override
  protected void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    // Every type is passed through the regexp-groups rewrite before the base class stores it. Most
    // types come back unchanged.
    type = addTypeFromRegexpExecCall(type);
    
    super.doAddType(type, source);
  }
  
  @NotNull
  private static NotNullFunction<JSType, JSType> createRegExpGroupsAdder(@NotNull JSLiteralExpression regexp) {
    // Types other than RegExpExecArray, or literals with no injected regexp file, are returned as
    // they are. Otherwise the result is the intersection of the original type and the groups
    // record, keeping the original type's source.
    NotNullFunction<JSType, JSType> function = (type) -> {
      if(IS_REG_EXP_EXEC_ARRAY.test(type)) {
        RegExpFile injectedRegexpFile = findInjectedRegexpFile(regexp);
        
        if(injectedRegexpFile != null) {
          JSType typeForRegexpGroups = getTypeForRegexpGroups(regexp, injectedRegexpFile);
          return JSIntersectionTypeImpl.getIntersectionType(Arrays.asList(type, typeForRegexpGroups), type.getSource());
        }
      }
      
      return type;
    };
    
    return function;
  }

  @NotNull
  private JSType addTypeFromRegexpExecCall(@NotNull JSType targetJSType) {
    // Applies when the expression being processed is a qualified call result such as
    // /(?<year>\d{4})/.exec(s). There RegExpExecArray becomes RegExpExecArray intersected with a
    // record whose groups property holds year of type string.
    JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    // Requires an ES6 file, and AST access must be allowed, because finding the injected regexp
    // file needs the literal's tree.
    if(
      processedExpression != null &&
      DialectDetector.isES6(processedExpression) &&
      isAstAccessAllowed(processedExpression)
    ) {
      if(
        (targetJSType instanceof JSNamedType && IS_REG_EXP_EXEC_ARRAY.test(targetJSType)) ||
        (targetJSType instanceof JSUnionOrIntersectionType && (((JSUnionOrIntersectionType)targetJSType).getTypes().stream().anyMatch(IS_REG_EXP_EXEC_ARRAY)))
      ) {
        JSExpression qualifier = processedExpression.getQualifier();
        // Without a qualifier, or without a known qualifier type, the regex literal cannot be
        // found and the type is kept.
        if(qualifier == null) return targetJSType;
        
        JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
        if(qualifierType == null) return targetJSType;
        
        PsiElement sourceElement = qualifierType.getSourceElement();
        // Only a qualifier typed from a regex literal is rewritten. A RegExp held in a variable
        // whose type comes from elsewhere is left alone.
        if(sourceElement instanceof JSLiteralExpression && ((JSLiteralExpression)sourceElement).isRegExpLiteral()) {
          NotNullFunction<JSType, JSType> transformer = createRegExpGroupsAdder((JSLiteralExpression)sourceElement);
          
          // A named type is transformed directly. For a union or intersection, each member is
          // transformed, so only the RegExpExecArray members gain groups.
          JSType type = targetJSType instanceof JSNamedType
                        ? transformer.fun(targetJSType)
                        : ((JSUnionOrIntersectionType)targetJSType).transformTypes(transformer);
          
          return type;
        }
      }
    }
    return targetJSType;
  }
  
  @NotNull
  private static JSType getTypeForRegexpGroups(@NotNull PsiElement context, @NotNull RegExpFile injectedFile) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(context, true);
    
    // Unnamed groups map to null and are dropped by mapNotNull. A regex with no named groups still
    // yields groups as an empty record.
    List<JSRecordType.TypeMember> properties = ContainerUtil.mapNotNull(injectedFile.getGroups(), (RegExpGroup group) -> {
      String name = group.isAnyNamedGroup() ? group.getGroupName() : null;
      JSType jsStringType = JSNamedTypeFactory.createType("string", typeSource, JSTypeContext.INSTANCE);
      
      if(name == null) return null;
      
      // Each group property and the groups property get implicit elements anchored at the regex
      // literal, so these properties are tied to the literal.
      JSElement groupElement = new JSLocalImplicitElementImpl(name, jsStringType, context, JSImplicitElement.Type.Property);
      
      return new JSRecordTypeImpl.PropertySignatureImpl(name, jsStringType, true, false, groupElement);
    });
    
    JSRecordTypeImpl groupsType = new JSSimpleRecordTypeImpl(typeSource, properties);
    JSElement groupsElement = new JSLocalImplicitElementImpl("groups", groupsType, context, JSImplicitElement.Type.Property);
    JSSimpleRecordTypeImpl impl = new JSSimpleRecordTypeImpl(
      typeSource,
      Collections.singletonList(
        new JSRecordTypeImpl.PropertySignatureImpl(
          "groups", groupsType, false, false, groupsElement
        )
      )
    );
    
    return impl;
  }
  
  @Nullable
  private static RegExpFile findInjectedRegexpFile(@NotNull PsiElement expression) {
    // Only the first injected file is used. If it is not a regexp file, tryCast yields null and no
    // groups are added.
    List<Pair<PsiElement, TextRange>> files = InjectedLanguageManager.getInstance(expression.getProject()).getInjectedPsiFiles(expression);
    return (files == null || files.isEmpty()) ? null : ObjectUtils.tryCast(files.get(0).first, RegExpFile.class);
  }
  
  @Override
  public void addTypeFromClassExpression(@NotNull JSClassExpression classExpression) {
    String qualifiedName = classExpression.getQualifiedName();
    if (qualifiedName != null && !ES6PsiUtil.isLocalClass(classExpression)) {
      addTypeFromClassWithQName(classExpression);
    }
    else {
      myTypeProcessor.processResolvedElement(classExpression, myContext);
    }
  }

  protected boolean isPrototypeOrNewExpression() {
    // True when the innermost element being applied is an instance context, such as a prototype
    // access or new expression.
    return myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement;
  }

  @Override
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
    // Class expressions go through the qualified-name or local check above. Other classes always
    // use their qualified-name namespace.
    if (resolveResult instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression) resolveResult);
    }
    else {
      addTypeFromClassWithQName(resolveResult);
    }
  }

  protected void addTypeFromClassWithQName(@NotNull JSClass resolveResult) {
    // If the namespace has no qualified name, nothing is added for the class.
    final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(resolveResult, true);
    if (namespace.getQualifiedName() == null) return;
    addType(namespace, resolveResult);
  }

  @Override
  protected void processSuperQualifierExpression(final JSSuperExpression rawqualifier, @Nullable final JSClass jsClass) {
    if (jsClass != null) {
      for (JSClass aClass : jsClass.getSuperClasses()) {
        addTypeFromClassCandidate(aClass);
      }
    }
  }

  @Override
  protected void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement resolve, final boolean fromRequire) {
    // An export assignment reached as a module target is evaluated here, and the base class is
    // skipped.
    if (resolve instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)resolve);
      return;
    }
    super.addTypeFromExternalModuleReferenceResolveResult(resolve, fromRequire);
  }
}
