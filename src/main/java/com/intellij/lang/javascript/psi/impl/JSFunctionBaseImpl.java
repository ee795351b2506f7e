/*
 * Implements the shared PSI behaviour of JavaScript and ActionScript functions: name, accessor
 * kind, constructor status, deprecation, return and parameter types, and scope resolution. Most
 * queries read the green stub when one is present and otherwise fall back to the AST and to a
 * lazily built JSFunctionCachedData. initCachedData builds that data in a fixed order: a visitor
 * walks the body, nested functions' referenced names are merged in, the doc comment is read
 * through MyJSDocumentationProcessor, then the declared type element and evaluated return types
 * are applied. The cached data, the return type and the implicit arguments variable are stored as
 * parameterized cached values that depend on this element; myName is a separate memo reset by
 * clearCaches and setName.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.ActionScriptPsiImplUtil;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;

import gnu.trove.THashSet;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntProcedure;
import gnu.trove.TObjectProcedure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the stub type; its accessors mirror the values this class otherwise computes from the tree,
 * so stub-backed and AST-backed answers must agree.
 */
public abstract class JSFunctionBaseImpl<T extends JSFunctionStubBase<?>> extends JSQualifiedNamedElementBaseImpl<T> implements
                                                                                                                       JSFunction,
                                                                                                                       JSCachingNamespaceOwner {
  /**
   * OPTIONAL_STATUS and REST_PARAMETER are bit flags tested with & against the values of the
   * declaredParameters map in initCachedData; REFERENCED is the value that marks a name as used in
   * the referencedVariableNames maps.
   */
  final static int OPTIONAL_STATUS = 1;
  private final static int REST_PARAMETER = 2;
  private final static int REFERENCED = 1;
  /**
   * Memo for getName; null means not yet computed, so a function whose doGetName returns null
   * recomputes on every call.
   */
  private String myName;

  public JSFunctionBaseImpl(ASTNode astNode) {
    super(astNode);
  }

  public JSFunctionBaseImpl(final T stub, final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public void clearCaches() {
    // Drops the memoized name and each parameter's own caches as well; the cast requires every
    // parameter variable to be a JSParameterImpl.
    super.clearCaches();
    myName = null;

    final JSParameterList parameterList = getParameterList();
    if (parameterList != null) {
      for (JSParameter p : parameterList.getParameterVariables()) {
        ((JSParameterImpl)p).clearCaches();
      }
    }
  }

  @Nullable
  public JSBlockStatement getBlock() {
    // Returns null when there is no block child, when there is more than one, or when the single
    // child's PSI is not a JSBlockStatement.
    final ASTNode[] blocks = getNode().getChildren(JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS);
    return blocks.length == 1 ? ObjectUtils.tryCast(blocks[0].getPsi(), JSBlockStatement.class) : null;
  }

  public JSParameterList getParameterList() {
    return getStubOrPsiChild(JSStubElementTypes.PARAMETER_LIST);
  }

  @NotNull
  public JSSourceElement[] getBody() {
    // Each child matched by SOURCE_ELEMENTS is cast to JSSourceElement, so that token set must
    // only contain element types whose PSI implements it.
    final ASTNode[] children = getNode().getChildren(JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS);
    if (children.length == 0) {
      return JSSourceElement.EMPTY_ARRAY;
    }
    final JSSourceElement[] result = new JSSourceElement[children.length];
    for (int i = 0; i < children.length; i++) {
      result[i] = (JSSourceElement)children[i].getPsi();
    }
    return result;
  }

  public String getReturnTypeString() {
    // With a stub the stored string is returned as is; otherwise the cached returnType is
    // serialized, which may be an evaluated type rather than a declared one.
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.getReturnTypeString();
    }

    return JSTypeUtils.serializeType(getCachedData().returnType);
  }

  public PsiElement getReturnTypeElement() {
    return JSPsiImplUtils.getTypeElementFromDeclaration(this);
  }

  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // A computed property name is renamed in place and the method stops there; otherwise only the
    // name identifier node is swapped for a newly built property-name node.
    if (JSVariableBaseImpl.setComputedPropertyName(name, this)) return this;

    final ASTNode nameIdentifier = findNameIdentifier();

    if (nameIdentifier != null) {
      final ASTNode newNameElement = JSChangeUtil.createPropertyNameWithContext(name, nameIdentifier);

      nameIdentifier.getTreeParent().replaceChild(nameIdentifier, newNameElement);
    }

    // Reset even when no identifier was found, so the next getName reads the tree again.
    myName = null;

    return this;
  }

  protected boolean canHaveAccessorKeywordAfterFunctionName() {
    // Only dialects with the E4X feature allow get or set keyword tokens outside the attribute
    // list; with no detected dialect the answer is false.
    final DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(this);
    return dialectOptionHolder != null && dialectOptionHolder.hasFeature(JSLanguageFeature.E4X);
  }

  public boolean isGetProperty() {
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.isGetProperty();
    }

    return checkIsModifier(JSAttributeList.ModifierType.GET, JSTokenTypes.GET_KEYWORD);
  }

  private boolean checkIsModifier(@NotNull JSAttributeList.ModifierType modifierType, @NotNull IElementType elementType) {
    // An attribute-list modifier wins first. Otherwise the first child token of the given type
    // counts only when it is not the name identifier, so a function whose name is itself the get
    // or set keyword is not reported as an accessor.
    final JSAttributeList attributeList = getAttributeList();
    if (attributeList != null && attributeList.hasModifier(modifierType)) return true;
    if (!canHaveAccessorKeywordAfterFunctionName()) return false;
    final ASTNode node = getNode().findChildByType(elementType);
    return node != null && node != findNameIdentifier();
  }

  public boolean isSetProperty() {
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.isSetProperty();
    }

    return checkIsModifier(JSAttributeList.ModifierType.SET, JSTokenTypes.SET_KEYWORD);
  }

  public String getName() {
    // Computed once and memoized; setName and clearCaches reset the memo.
    if (myName == null) {
      myName = doGetName();
    }

    return myName;
  }

  protected String doGetName() {
    // Lookup order: stub name, then a valid name taken from a computed property name, then the
    // plain name identifier, then the computed-name node found by getComputedNameOfFunction. An
    // ES6ComputedName supplies its expression text as a property name; any other node goes through
    // getNameFromIdentifier. Returns null when none is found.
    final JSFunctionStubBase stub = (JSFunctionStubBase)getGreenStub();
    if (stub != null) {
      return stub.getName();
    }
    if (this instanceof JSComputedPropertyNameOwner) {
      String nameFromComputed = JSPsiImplUtils.getValidNameFromComputedName(((JSComputedPropertyNameOwner)this).getComputedPropertyName());
      if (nameFromComputed != null) return nameFromComputed;
    }

    ASTNode name = findNameIdentifier();
    boolean computed = false;

    if (name == null) {
      name = JSPsiImplUtils.getComputedNameOfFunction(getNode(), false);
      computed = true;
    }

    if (name != null) {
      if (computed) {
        final PsiElement psi = name.getPsi();

        if (psi instanceof ES6ComputedName) {
          return ((ES6ComputedName)psi).getExpressionAsPropertyName();
        }
        return JSPsiImplUtils.getNameFromIdentifier(name);
      }
      else {
        return JSPsiImplUtils.getNameFromIdentifier(name);
      }
    }

    return null;
  }

  public ASTNode findNameIdentifier() {
    return JSPsiImplUtils.findNameIdentifierOfFunction(getNode());
  }

  public int getTextOffset() {
    // Places the element's offset on its name so navigation lands on the identifier; anonymous
    // functions use the inherited offset.
    final ASTNode nameIdentifier = findNameIdentifier();
    return nameIdentifier != null ? nameIdentifier.getStartOffset() : super.getTextOffset();
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // Resolve options decide, from lastParent, whether the search is coming from inside the
    // function; if so, parameters and body are offered, otherwise only the function itself.
    final ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions = getProcessingOptions(processor);

    if (funInternalDefsProcessingOptions.toProcessFunctionBodyDeclarations(lastParent, this)) {
      return processInnerAndBodyDeclarations(processor, state, lastParent, place, funInternalDefsProcessingOptions);
    }
    else {
      return processOuterDeclarations(processor, state, place);
    }
  }

  protected boolean processOuterDeclarations(@NotNull final PsiScopeProcessor processor,
                                             @NotNull final ResolveState state,
                                             @NotNull PsiElement place) {

    // The scope-change event is sent before the function is executed as a candidate, so the
    // processor can tell the boundary apart from the candidate; the return value is the
    // processor's continue flag.
    processor.handleEvent(ResolveProcessor.SCOPE_CHANGE, this);
    return processor.execute(this, state);
  }

  protected boolean processInnerAndBodyDeclarations(@NotNull PsiScopeProcessor processor,
                                                    @NotNull ResolveState state,
                                                    PsiElement lastParent,
                                                    @NotNull PsiElement place,
                                                    ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions) {
    // For reference expressions, imports are tried first. A stop result ends the walk. A reference
    // in a strict type context also ends it, keeping that result, so parameters and local
    // declarations are not offered for type positions.
    if (place instanceof JSReferenceExpression) {
      boolean continueProcessing = JSImportHandlingUtil.tryResolveImports(processor, this, place);
      if (!continueProcessing || JSResolveUtil.isExprInStrictTypeContext(((JSReferenceExpression)place))) return continueProcessing;
    }

    // Parameters come before the implicit arguments variable; a false result from either means the
    // processor found what it wanted and the walk stops.
    if (funInternalDefsProcessingOptions.toProcessFunctionArguments()) {
      final JSParameterList parameterList = getParameterList();
      if (!processArguments(parameterList, processor, state, lastParent, place)) {
        return false;
      }

      if (!processImplicitArguments(processor, state)) {
        return false;
      }
    }
    // Body declarations are processed last; the declaration-holder event fires only when
    // processing is to continue.
    boolean result = JSResolveUtil.processDeclarationsInScope(this, processor, state, lastParent, place);

    if (result) {
      processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);
    }
    return result;
  }

  protected boolean processImplicitArguments(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state) {
    // The same cached variable object is handed out on every call until the cache is dropped, so
    // repeated resolves see one identity.
    final JSVariable argumentsVar = getImplicitArgumentsVar();
    return processor.execute(argumentsVar, state);
  }

  @NotNull
  private JSVariable getImplicitArgumentsVar() {
    // The element itself is both the holder and the provider parameter; the provider ignores
    // trackValue because of the false flag.
    return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(
      this,
      ARGUMENTS_VAR_KEY,
      ARGUMENTS_VAR_PROVIDER,
      false,
      this
    );
  }

  public boolean processArguments(@Nullable final JSParameterList parameterList,
                                  @NotNull final PsiScopeProcessor processor,
                                  @NotNull final ResolveState state,
                                  final PsiElement lastParent,
                                  @NotNull final PsiElement place) {
    // Offers parameters in declaration order and stops at the first one whose processing returns
    // false; a null list means nothing to offer, so processing continues.
    if (parameterList != null) {
      for (JSParameter param : parameterList.getParameterVariables()) {
        if (!param.processDeclarations(processor, state, lastParent, place)) return false;
      }
    }
    return true;
  }

  protected static ResolveProcessor.ProcessingOptions getProcessingOptions(@NotNull PsiScopeProcessor processor) {
    final ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions;
    // Processors that are not ResolveProcessor instances fall back to DEFAULT_RESOLVE options.
    if (processor instanceof ResolveProcessor) {
      funInternalDefsProcessingOptions = ((ResolveProcessor)processor).getProcessingOptions();
    }
    else {
      funInternalDefsProcessingOptions = ResolveProcessor.DEFAULT_RESOLVE;
    }
    return funInternalDefsProcessingOptions;
  }

  protected String getArgumentsClassName() {
    // Type name given to the implicit arguments variable; subclasses can override it.
    return "IArguments";
  }

  public PsiElement addBefore(@NotNull PsiElement element, PsiElement anchor) throws IncorrectOperationException {
    // Inserting an attribute list in front of a leading function keyword takes a dedicated
    // insertion path; every other insertion uses the inherited behaviour.
    if (anchor == getFirstChild() && element instanceof JSAttributeList &&
        anchor.getNode().getElementType() == JSTokenTypes.FUNCTION_KEYWORD) {
      return JSChangeUtil.doDoAddBefore(this, element, anchor);
    }
    return super.addBefore(element, anchor);
  }

  @Override
  @NotNull
  public FunctionKind getKind() {
    // Precedence is getter, then setter, then constructor, so a getter that is also flagged as a
    // constructor reports GETTER.
    if (isGetProperty()) {
      return FunctionKind.GETTER;
    }
    else if (isSetProperty()) {
      return FunctionKind.SETTER;
    }
    else if (isConstructor()) {
      return FunctionKind.CONSTRUCTOR;
    }
    return FunctionKind.SIMPLE;
  }

  public boolean isDeprecated() {
    // Stub flag first; without a stub, an ActionScript deprecation attribute or a doc-comment
    // deprecation marks the function.
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.isDeprecated();
    }
    if (ActionScriptPsiImplUtil.isDeprecatedFromAttribute(this)) {
      return true;
    }
    return JSDocumentationUtils.calculateDeprecated(this);
  }

  public boolean isReferencesArguments() {
    // Without a stub the flag comes from initCachedData, which sets it when arguments is
    // referenced but never declared locally.
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.isReferencesArguments();
    }
    return getCachedData().referencesArguments;
  }

  public boolean constructorCanBeInvokedWithoutNew() {
    // Takes the stub value when present, otherwise the flag from the cached data.
    final JSFunctionStubBase stub = (JSFunctionStubBase)getGreenStub();
    return stub != null ? stub.constructorCanBeInvokedWithoutNew() : getCachedData().constructorCanBeInvokedWithoutNew;
  }

  public boolean isReferencesThis() {
    // Stub flag when present, otherwise the flag the body visitor recorded in the cached data.
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.isReferencesThis();
    }
    return getCachedData().referencesThis;
  }

  @NotNull
  public JSParameterListElement[] getParameters() {
    // With no parameter list an empty array is returned rather than null.
    final JSParameterList parameterList = getParameterList();
    return parameterList != null ? parameterList.getParameters() : JSParameter.EMPTY_ARRAY;
  }

  @NotNull
  public JSParameter[] getParameterVariables() {
    // Same empty-array fallback as getParameters, but only parameter variables are returned.
    final JSParameterList parameterList = getParameterList();
    return parameterList != null ? parameterList.getParameterVariables() : JSParameter.EMPTY_ARRAY;
  }

  private JSFunctionCachedData initCachedData() {
    // The visitor walks the whole function node, filling cachedData and collecting directly nested
    // functions; summarizeNamesUsages then records per-parameter flag bits in the local
    // declaredParameters map.
    final JSFunctionCachedData cachedData = new JSFunctionCachedData();
    final List<JSFunction> nestedFuns = new ArrayList<>(2);
    final TObjectIntHashMap<String> declaredParameters = new TObjectIntHashMap<>(2);
    final JSFunctionNodesVisitor cachedDataEvaluator = createCachingVisitor(cachedData, nestedFuns);
    cachedDataEvaluator.visitElement(getNode());
    cachedDataEvaluator.summarizeNamesUsages(declaredParameters);

    // An arrow function with an expression body has no return statement, so that expression is
    // typed as a return node and appended as a return type.
    JSExpression expression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(this);
    if (expression != null) {
      JSType type = cachedDataEvaluator.visitReturnNode(expression.getNode(), expression);
      if (type != null) {
        cachedDataEvaluator.appendReturnType(type);
      }
    }

    for (JSFunction f : nestedFuns) {
      // Each nested function's own cached data is computed here, so its data is built before this
      // function's data is finished; the cast requires nested functions to be JSFunctionBaseImpl.
      final JSFunctionBaseImpl fun = (JSFunctionBaseImpl)f;
      final JSFunctionCachedData data = fun.getCachedData();

      // process possible closure in functions which declare parameters that are assigned to closure (inner functions)
      data.referencedVariableNames.forEachEntry(new TObjectIntProcedure<String>() {
        public boolean execute(final String key, final int value) {
          // A name that is a parameter here, not redeclared as a variable, and marked REFERENCED
          // in a nested function gets flag value 1, which is the OPTIONAL_STATUS bit. Any other
          // name not declared here becomes an external reference of this function as well.
          if (cachedData.declaredParameters.contains(key) && !cachedData.declaredVariableNames.contains(key) && value == REFERENCED) {
            declaredParameters.put(key, 1);
          }
          else if (!cachedData.declaredVariableNames.contains(key)) {
            cachedData.referencedVariableNames.put(key, REFERENCED);
          }
          return true;
        }
      });
    }

    // Doc comment data goes in first; a declared return type element then overrides any doc return
    // type.
    fillInfoFromDocComment(cachedData);

    final JSType typeFromDeclaration = getReturnTypeFromDeclaration(false);
    if (typeFromDeclaration != null) {
      cachedData.returnType = typeFromDeclaration;
    }

    // Parameter decorators come from doc data or destructuring tags; without one, optional and
    // rest come from the flag bits. For example, a parameter captured by a nested function holds
    // value 1, so 1 & OPTIONAL_STATUS is non-zero and it becomes optional, while 1 &
    // REST_PARAMETER is zero.
    for (JSParameter p : getParameterVariables()) {
      String parameterName = p.getName();

      if (parameterName != null) {
        final JSParameterTypeDecorator typeDecorator = getParameterTypeDecorator(cachedData, p);
        JSType type = typeDecorator != null ? typeDecorator.getSimpleType() : null;
        boolean optional =
          typeDecorator != null ? typeDecorator.isOptional() : (declaredParameters.get(parameterName) & OPTIONAL_STATUS) != 0;
        boolean rest = typeDecorator != null ? typeDecorator.isRest() : (declaredParameters.get(parameterName) & REST_PARAMETER) != 0;
        boolean explicitlyDeclared = typeDecorator != null && typeDecorator.isExplicitlyDeclared();

        // A comment right before the parameter is used only when no type is known yet; it then
        // also sets optional and rest and marks the type as explicitly declared.
        if (type == null) {
          JSParameterTypeDecorator parameterFromComment = JSDocumentationUtils.getParameterTypeFromPrecedingComment(p);
          if (parameterFromComment != null) {
            type = parameterFromComment.getSimpleType();
            optional = parameterFromComment.isOptional();
            rest = parameterFromComment.isRest();
            explicitlyDeclared = true;
          }
        }

        if (type != null) {
          // Type parts without a source are given this parameter as their source.
          type = JSTypeBaseImpl.replaceEmptySourceRecursive(type, JSTypeSourceFactory.createTypeSource(p, true));
        }
        // Parameters with no type and neither flag get no entry, so lookups for them return null.
        if (type != null || optional || rest) {
          cachedData.parameterTypes.put(parameterName, new JSParameterTypeDecoratorImpl(parameterName, type, optional, rest, explicitlyDeclared));
        }
      }
    }

    // Once arguments is known to mean the implicit variable, it is removed from the external names
    // so addReferencedExternalNames does not report it.
    if (!cachedData.declaredVariableNames.contains("arguments") && cachedData.referencedVariableNames.contains("arguments")) {
      cachedData.referencesArguments = true;
      cachedData.referencedVariableNames.remove("arguments");
    }

    // The return-type comment is consulted only when neither the doc comment nor a declaration
    // gave a type.
    if (cachedData.returnType == null) {
      cachedData.returnType = JSDocumentationUtils.getTypeFromReturnTypeComment(this);
    }

    final JSType declaredType = cachedData.returnType;

    // The evaluated return type replaces the declared one only under the rule in
    // useEvaluatedTypeInsteadOfDeclared, and only when evaluation produced something.
    if (useEvaluatedTypeInsteadOfDeclared(declaredType)) {
      final JSType evaluated = cachedDataEvaluator.getReturnTypeFromEvaluated();
      if (evaluated != null) {
        cachedData.returnType = evaluated;
      }
    }
    return cachedData;
  }

  private static boolean useEvaluatedTypeInsteadOfDeclared(@Nullable JSType declaredType) {
    // Evaluation wins when nothing was declared, or when a JSDoc-sourced type is as loose as
    // Object or the primitive Function type; a JSDoc string type, or any type from a declaration
    // element, is kept.
    if (declaredType == null) return true;

    if (!(declaredType.getSourceElement() instanceof JSDocComment)) return false;

    return declaredType instanceof JSObjectType || declaredType instanceof JSPrimitiveFunctionType;
  }


  @NotNull
  protected JSFunctionNodesVisitor createCachingVisitor(final JSFunctionCachedData cachedData, final List<JSFunction> nestedFuns) {
    return new JSFunctionNodesVisitor(this, cachedData, nestedFuns) {
      // Per-visitor counter, so indexes restart at 0 each time initCachedData runs.
      private int myVisitedReturnedExpressions;

      @NotNull
      protected JSType getTypeFromReturnedExpression(@NotNull ASTNode context, @Nullable JSExpression expression) {
        expression = JSUtils.unparenthesize(expression);

        if (expression != null && JSReturnedExpressionType.isCountableReturnedExpression(expression)) {
          myVisitedReturnedExpressions++;
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(JSFunctionBaseImpl.this, true);
          return new JSReturnedExpressionType(myVisitedReturnedExpressions - 1, typeSource);
        }
        else {
          final JSType type = super.getTypeFromReturnedExpression(context, expression);
          return type != null ? type : JSAnyType.get(context.getPsi(), false);
        }
      }
    };
  }

  private JSFunctionCachedData getCachedData() {
    // Built by DATA_PROVIDER on first use and reused until the dependency on this element
    // invalidates it.
    return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, DATA_KEY, DATA_PROVIDER, false, this);
  }

  @NotNull
  public JSContext getJSContext() {
    // Stub value when present; otherwise computed from the tree, telling getContext whether JSDoc
    // types are used.
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.getJSContext();
    }
    return JSSymbolUtil.getContext(this, useTypesFromJSDoc());
  }

  public void addReferencedExternalNames(final Set<String> names) {
    // Adds every name used in this function or its nested functions but not declared here;
    // arguments is excluded when it resolved to the implicit variable.
    getCachedData().referencedVariableNames.forEach(new TObjectProcedure<String>() {
      public boolean execute(String referencedName) {
        names.add(referencedName);
        return true;
      }
    });
  }

  protected boolean seemsToBePropertyAccessor() {
    // A name-prefix heuristic: besides real accessors, any name starting with get or set
    // qualifies, for example getValue, but also settle.
    if (isGetProperty() || isSetProperty()) return true;

    final String name = getName();
    return name != null && (name.startsWith("get") || name.startsWith("set"));
  }

  protected void fillInfoFromDocComment(@NotNull JSFunctionCachedData cachedFunctionData) {
    // A function expression treats a @type tag as its own function type, while a declaration
    // treats it as the return type; the constructor flag carries that choice.
    final PsiElement docComment = findFunctionOrPropertyDocComment();

    if (docComment != null) {
      JSTypeSource functionTypeSource = JSTypeSourceFactory.createTypeSource(docComment, true);
      MyJSDocumentationProcessor processor =
        new MyJSDocumentationProcessor(cachedFunctionData, functionTypeSource, !(this instanceof JSExpression));

      JSDocumentationUtils.processDocumentationTextFromComment(docComment.getNode(), processor);
    }

    JSType typeFromTrailingComment = JSDocumentationUtils.getTypeFromTrailingComment(this);
    if (typeFromTrailingComment != null) {
      // A trailing type comment only fills a return type the doc comment left empty.
      if (cachedFunctionData.returnType == null) {
        cachedFunctionData.returnType = typeFromTrailingComment;
      }
    }
  }

  private JSType getReturnTypeFromDeclaration(boolean stubSafe) {
    // In ActionScript the stub-safe path skips the declaration lookup and returns null, so the
    // caller falls back to the stub's return type string.
    if (stubSafe && DialectDetector.isActionScript(this)) return null;

    final PsiElement typeElement = getReturnTypeElement();
    return JSPsiImplUtils.getTypeFromElement(typeElement, this);
  }

  private PsiElement findFunctionOrPropertyDocComment() {
    // With no comment of its own, an accessor-looking function may borrow the doc comment of the
    // function assigned in the preceding statement, if that function also looks like an accessor,
    // for example a setter assigned right after a documented getter.
    PsiElement docComment = JSDocumentationUtils.findFunctionComment(this);

    if (docComment == null && seemsToBePropertyAccessor()) {
      final JSStatement statement = PsiTreeUtil.getParentOfType(this, JSStatement.class);

      JSStatement prevStatement = PsiTreeUtil.getPrevSiblingOfType(statement, JSStatement.class);
      JSFunctionBaseImpl prevFunction = null;

      if (prevStatement instanceof JSExpressionStatement) {
        final JSExpression expression = ((JSExpressionStatement)prevStatement).getExpression();

        if (expression instanceof JSAssignmentExpression) {
          final JSExpression rOperand = ((JSAssignmentExpression)expression).getROperand();

          if (rOperand instanceof JSFunctionBaseImpl) {
            prevFunction = (JSFunctionBaseImpl)rOperand;
          }
        }
      }
      if (prevFunction != null && prevFunction.seemsToBePropertyAccessor()) {
        docComment = JSDocumentationUtils.findFunctionComment(prevFunction);
      }
    }
    return docComment;
  }

  public boolean isConstructor() {
    // Without a stub, the flag comes from the cached data, where constructor-style doc tags set
    // it.
    T stub = getGreenStub();
    if (stub != null) {
      return stub.isConstructor();
    }
    return getCachedData().constructor;
  }

  @Override
  public boolean isOverride() {
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.isOverride();
    }
    return getCachedData().overrides;
  }

  public boolean isOptional(JSParameter parameter) {
    // A parameter without a decorator counts as required.
    final JSParameterTypeDecorator decorator = getParameterTypeDecorator(getCachedData(), parameter);
    return decorator != null && decorator.isOptional();
  }

  public boolean isRest(JSParameter parameter) {
    // A parameter without a decorator is not a rest parameter.
    final JSParameterTypeDecorator decorator = getParameterTypeDecorator(getCachedData(), parameter);
    return decorator != null && decorator.isRest();
  }

  public boolean isTypeExplicitlyDeclared(final JSParameter parameter) {
    // True only when the decorator says so, as for JSDoc-built decorators and types from preceding
    // comments.
    final JSParameterTypeDecorator decorator = getParameterTypeDecorator(getCachedData(), parameter);
    return decorator != null && decorator.isExplicitlyDeclared();
  }

  @Nullable
  private JSParameterTypeDecorator getParameterTypeDecorator(@NotNull final JSFunctionCachedData cachedData,
                                                             @NotNull final JSParameter jsParameter) {
    final String name = jsParameter.getName();
    JSParameterTypeDecorator decorator = name != null ? cachedData.parameterTypes.get(jsParameter.getName()) : null;
    if (decorator == null && JSDestructuringUtil.isDestructuring(jsParameter.getParent())) {
      final JSEvaluateContext evaluateContext = new JSEvaluateContext(getContainingFile());
      JSInitializerOwner parent =
        JSDestructuringUtil.findDestructuringParent(jsParameter, evaluateContext, JSDestructuringParameter.class::isInstance);

      final PsiElement comment = findFunctionOrPropertyDocComment();
      if (comment instanceof JSDocComment && parent instanceof JSDestructuringParameter) {
        final HashMap<Integer, String> tagNames = new HashMap<>();
        final JSDocumentationUtils.JSTagToParameterMap tagToParameterMap =
          JSDocumentationUtils.getTagToParameterMap((JSDocComment)comment, this, tagNames);
        final int tagIndex = tagToParameterMap.getTagForParameter((JSDestructuringParameter)parent);
        if (tagIndex >= 0) {
          String dummyName = tagNames.get(tagIndex);
          JSParameterTypeDecorator dummyTypeDecorator = cachedData.parameterTypes.get(dummyName);
          if (dummyTypeDecorator != null) {
            JSParameterTypeDecorator appliedContext =
              JSApplyContextUtil.getTypeDecoratorWithAppliedContext(dummyTypeDecorator, evaluateContext);
            if (appliedContext != null) return appliedContext;
          }
        }
      }
    }
    return decorator;
  }

  @Nullable
  public JSType getTypeFromComments(@NotNull final JSParameter jsParameter) {
    final JSParameterTypeDecorator decorator = getParameterTypeDecorator(getCachedData(), jsParameter);
    return decorator != null ? decorator.getSimpleType() : null;
  }

  protected static boolean isInJS(ASTNode node) {
    // A root node with no parent counts as JavaScript; otherwise the parent's language must be
    // JavascriptLanguage or a subclass of it.
    final ASTNode parent = node.getTreeParent();
    return parent == null || parent.getElementType().getLanguage() instanceof JavascriptLanguage;
  }

  private static final Key<ParameterizedCachedValue<JSVariable, JSFunctionBaseImpl<?>>> ARGUMENTS_VAR_KEY =
    Key.create("js.arguments.var");

  /**
   * The implicit arguments variable is anchored to the parameter list, or to the function when
   * there is none, and is typed by getArgumentsClassName.
   */
  private static final ParameterizedCachedValueProvider<JSVariable, JSFunctionBaseImpl<?>> ARGUMENTS_VAR_PROVIDER =
    fun -> {
      final String type = fun.getArgumentsClassName();
      final JSParameterList parameterList = fun.getParameterList();
      final JSVariable argumentsVar = new ImplicitJSVariableImpl("arguments", type, parameterList != null ? parameterList : fun);
      return CachedValueProvider.Result.create(argumentsVar, fun);
    };


  private static final Key<ParameterizedCachedValue<JSFunctionCachedData, JSFunctionBaseImpl<?>>> DATA_KEY =
    Key.create("js.function.base.cached.data");

  /**
   * Computes the cached data through initCachedData, with the element itself as the dependency.
   */
  private static final ParameterizedCachedValueProvider<JSFunctionCachedData, JSFunctionBaseImpl<?>> DATA_PROVIDER =
    psi -> {
      final JSFunctionCachedData value = psi.initCachedData();
      return CachedValueProvider.Result.create(value, psi);
    };

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    final ASTNode identifier = findNameIdentifier();
    return identifier != null ? identifier.getPsi() : null;
  }

  @Nullable
  public JSType getReturnType() {
    return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, TYPE_KEY, TYPE_PROVIDER, false, this);
  }

  protected JSType doGetStubReturnType(@NotNull final T stub) {
    // A declaration element wins unless this is ActionScript; otherwise the stub's string is
    // parsed, with strictness taken from the stub. No string means no type.
    final JSType typeFromDeclaration = getReturnTypeFromDeclaration(true);
    if (typeFromDeclaration != null) return typeFromDeclaration;

    final String returnTypeString = stub.getReturnTypeString();
    if (returnTypeString == null) {
      return null;
    }
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(this, stub.isReturnTypeStrict());
    return JSTypeUtils.parseSerializedType(returnTypeString, source);
  }

  private static final Key<ParameterizedCachedValue<JSType, JSFunctionBaseImpl<?>>> TYPE_KEY =
    Key.create("js.function.base.type");

  private static final ParameterizedCachedValueProvider<JSType, JSFunctionBaseImpl<?>> TYPE_PROVIDER =
    new ParameterizedCachedValueProvider<JSType, JSFunctionBaseImpl<?>>() {
      @NotNull
      public CachedValueProvider.Result<JSType> compute(final JSFunctionBaseImpl<?> psi) {
        // Delegates to a generic helper so the wildcard stub type is captured as StubT and can be
        // passed to doGetStubReturnType.
        return captureCompute(psi);
      }

      private <StubT extends JSFunctionStubBase<?>> CachedValueProvider.Result<JSType> captureCompute(final JSFunctionBaseImpl<StubT> psi) {
        final JSType returnType;
        // Uses the stub when it is loaded; otherwise it reads the full cached data, which may walk
        // the tree.
        final StubT stub = psi.getGreenStub();

        if (stub != null) {
          returnType = psi.doGetStubReturnType(stub);
        }
        else {
          returnType = psi.getCachedData().returnType;
        }

        return CachedValueProvider.Result.create(returnType, psi);
      }
    };

  /**
   * Collects doc tags: myParameterTypes holds top-level parameter decorators in tag order,
   * myParameterProperties holds dotted names such as opts.size with raw type text, and
   * myOptionalParameters holds qualified names marked optional. postProcess merges them into the
   * cached data.
   */
  private static class MyJSDocumentationProcessor implements JSDocumentationProcessor {

    @NotNull private final Set<JSQualifiedName> myOptionalParameters;
    @NotNull private final Map<String, JSParameterTypeDecorator> myParameterTypes;
    @NotNull private final Map<JSQualifiedName, String> myParameterProperties;
    @NotNull private final JSTypeSource myFunctionTypeSource;
    @NotNull private final JSFunctionCachedData myCachedFunctionData;

    /**
     * lastParameterName is the most recent param tag name, used by later optional-parameter tags
     * without their own name; parametersAreOptional stays true once a nameless optional-parameters
     * tag is seen.
     */
    @Nullable private String lastParameterName;
    @Nullable private Set<String> genericParameters;
    private boolean parametersAreOptional;
    private boolean docCommentHasOverrides;
    private final boolean treatTypeAsReturnType;

    MyJSDocumentationProcessor(@NotNull JSFunctionCachedData cachedFunctionData,
                               @NotNull JSTypeSource functionTypeSource,
                               boolean treatTypeAsReturnType) {
      myOptionalParameters = new THashSet<>();
      myCachedFunctionData = cachedFunctionData;
      myFunctionTypeSource = functionTypeSource;
      myParameterTypes = new LinkedHashMap<>();
      myParameterProperties = new LinkedHashMap<>();
      this.treatTypeAsReturnType = treatTypeAsReturnType;
    }

    /**
     * Only matched tags are consumed, so plain comment lines need not be collected and
     * onCommentLine just continues.
     */
    public boolean needsPlainCommentData() {
      return false;
    }

    public boolean onCommentLine(@NotNull String line) {
      return true;
    }

    public boolean onPatternMatch(@NotNull MetaDocType type,
                                  @Nullable String matchName,
                                  @Nullable String matchValue,
                                  @Nullable String remainingLineContent,
                                  @NotNull String line,
                                  @NotNull String patternMatched) {
      boolean consumed = false;
      // A @type whose parsed type is not a function type, on a function with exactly one declared
      // parameter, is registered as that parameter's type and marked consumed, so it is not also
      // handled as a return type.
      if (type == MetaDocType.TYPE && matchValue != null) {
        final JSTypeParser typeParser = new JSTypeParser(matchValue, myFunctionTypeSource);
        final JSType jsType = typeParser.parse();
        if (!(jsType instanceof JSFunctionTypeImpl) && !(jsType instanceof JSPrimitiveFunctionType) &&
            myCachedFunctionData.declaredParameters.size() == 1) {
          registerParameter(myCachedFunctionData.declaredParameters.iterator().next(), matchValue);
          consumed = true;
        }
      }
      else if (type == MetaDocType.PARAMETER && matchName != null) {
        registerParameter(matchName, matchValue);
        lastParameterName = matchName;
      }
      else if (type == MetaDocType.OVERRIDE || type == MetaDocType.INHERIT_DOC) {
        docCommentHasOverrides = true;
      }
      else if (type == MetaDocType.FIELD) {
        if (matchName != null) {
          registerParameter(matchName, matchValue);
        }
      }
      else if (type == MetaDocType.TEMPLATE) {
        // Template tags may list several names, so matchName is split on commas and each name is
        // trimmed.
        if (matchName != null) {
          final List<String> generics = StringUtil.split(matchName, ",");
          if (genericParameters == null) genericParameters = new THashSet<>();
          for (String generic : generics) {
            genericParameters.add(generic.trim());
          }
        }
      }

      if (type == MetaDocType.OPTIONAL_PARAMETERS || type == MetaDocType.PARAMETER) {
        // The name comes from the tag itself only when it has a name and no value; otherwise it is
        // the last param name.
        final String optionalParameterName = matchName != null && matchValue == null ? matchName : lastParameterName;
        final JSParameterTypeDecorator parameterType = JSTypeUtils.createParameterType(matchValue, myFunctionTypeSource);
        // A nameless optional-parameters tag marks this and every later param as optional. A
        // dotted name such as opts.size is not taken as a whole parameter; the field is made
        // optional instead.
        final boolean parameterIsOptional = type == MetaDocType.OPTIONAL_PARAMETERS && (matchName == null || matchName.indexOf('.') == -1) ||
                                            type == MetaDocType.PARAMETER && parameterType != null && parameterType.isOptional();

        parametersAreOptional |= type == MetaDocType.OPTIONAL_PARAMETERS && matchName == null;

        if ((parameterIsOptional || parametersAreOptional) && optionalParameterName != null) {
          myOptionalParameters.add(JSQualifiedNameImpl.fromQualifiedName(optionalParameterName));
        }

        if (type == MetaDocType.OPTIONAL_PARAMETERS && matchName != null && matchName.indexOf('.') >= 0) {
          makeFieldOptional(matchName);
        }
      }
      else if (!consumed) {
        // Tags not handled above and not consumed may set function-level data such as the return
        // type or constructor flag.
        processFunctionLevelDocTag(type, matchValue, myCachedFunctionData, myFunctionTypeSource);
      }

      return true;
    }

    private void registerParameter(@NotNull final String matchName, @Nullable final String matchValue) {
      final JSQualifiedNameImpl qName = JSQualifiedNameImpl.fromQualifiedName(matchName);
      // A parameter is marked optional when its own type text says so.
      final JSParameterTypeDecorator parameterType = JSTypeUtils.createParameterType(matchValue, myFunctionTypeSource, false, true);

      if (parameterType != null && parameterType.isOptional()) {
        myOptionalParameters.add(qName);
      }

      if (qName.getParent() == null) {
        String name = qName.getName();
        JSParameterTypeDecorator oldType = myParameterTypes.get(name);
        JSParameterTypeDecorator newType = JSTypeUtils.createParameterType(matchValue, myFunctionTypeSource, false, true);
        // prefer types that have [@{param|type} type] comments (after all why should someone declare it twice) with same name,
        // use newer one if nothing better is available
        if (oldType != null &&
            (oldType.getSimpleType() != null || newType == null || newType.getSimpleType() == null)) {

          if (newType != null) {
            JSType composite = oldType.getSimpleType() == null ? newType.getSimpleType() :
                               newType.getSimpleType() == null ? oldType.getSimpleType() :
                               new JSCompositeTypeImpl(myFunctionTypeSource, oldType.getSimpleType(), newType.getSimpleType());
            JSParameterTypeDecoratorImpl newDecorator =
              new JSParameterTypeDecoratorImpl(composite, oldType.isOptional() || newType.isOptional(),
                                               oldType.isRest() || newType.isRest(), true);
            myParameterTypes.put(matchName, newDecorator);
          }
        }
        else {
          myParameterTypes.put(name, newType);
        }
      }
      else {
        // Dotted names keep raw type text until postProcess builds a record type from them.
        myParameterProperties.put(qName, matchValue);
      }
    }

    private void makeFieldOptional(@NotNull final String matchName) {
      myOptionalParameters.add(JSQualifiedNameImpl.fromQualifiedName(matchName));
    }

    public void postProcess() {
      // Overwrites the override flag with what this comment declared.
      myCachedFunctionData.overrides = docCommentHasOverrides;

      THashSet<String> declaredParameters = new THashSet<>();
      Map<String, JSType> evaluatedTypes = new LinkedHashMap<>();
      Set<String> restParameters = new THashSet<>();

      // Null decorators, left when a tag had no parsable type, are skipped, so those names only
      // stay declared if they are optional.
      for (Map.Entry<String, JSParameterTypeDecorator> entry : myParameterTypes.entrySet()) {
        final JSParameterTypeDecorator parameterType = entry.getValue();
        if (parameterType == null) continue;

        evaluatedTypes.put(entry.getKey(), parameterType.getSimpleType());

        if (parameterType.isOptional()) {
          myOptionalParameters.add(JSQualifiedNameImpl.create(entry.getKey(), null));
        }

        if (parameterType.isRest()) {
          restParameters.add(entry.getKey());
        }
      }

      if (!myParameterProperties.isEmpty()) {
        // Dotted properties form a record; the code relies on that record being non-null with only
        // property signatures.
        final JSRecordType dummyType =
          JSTypeUtils.buildRecordTypeFromProperties(myParameterProperties, myOptionalParameters, myFunctionTypeSource);

        assert dummyType != null;
        for (JSRecordType.TypeMember typeMember : dummyType.getTypeMembers()) {
          assert typeMember instanceof JSRecordType.PropertySignature;

          final String name = ((JSRecordType.PropertySignature)typeMember).getMemberName();
          final JSType rawType = evaluatedTypes.get(name);
          final JSType propertyType = ((JSRecordType.PropertySignature)typeMember).getJSType();
          final Ref<Boolean> objectReplaced = Ref.create(false);

          if (rawType != null && propertyType != null) {
            // replace the first object component of the parameter type with the property record type
            final JSType typeWithObjectReplaced = JSTypeUtils.applyCompositeMapping(rawType, type -> {
              if (type instanceof JSObjectType && !objectReplaced.get()) {
                objectReplaced.set(true);
                return propertyType;
              }
              return type;
            });

            if (objectReplaced.get()) {
              evaluatedTypes.put(name, typeWithObjectReplaced);
            }
          }
          else if (rawType == null && propertyType != null) {
            evaluatedTypes.put(name, propertyType);
            objectReplaced.set(true);
          }

          if (!objectReplaced.get() && rawType != null && propertyType != null) {
            final JSCompositeTypeImpl compositeType = new JSCompositeTypeImpl(myFunctionTypeSource, rawType, propertyType);
            evaluatedTypes.put(name, compositeType);
          }
        }
      }

      // Declared parameters are all typed names plus top-level optional names, so an optional
      // untyped parameter still gets an entry.
      declaredParameters.addAll(evaluatedTypes.keySet());

      for (JSQualifiedName optionalParameter : myOptionalParameters) {
        if (optionalParameter.getParent() == null) {
          declaredParameters.add(optionalParameter.getName());
        }
      }

      addGenericParameters(evaluatedTypes);

      // Each entry replaces any earlier one for that name, such as one set from a function @type,
      // and is marked explicitly declared.
      for (String parameter : declaredParameters) {
        final JSParameterTypeDecorator decorator = new JSParameterTypeDecoratorImpl(evaluatedTypes.get(parameter),
                                                                                    myOptionalParameters
                                                                                      .contains(
                                                                                        JSQualifiedNameImpl.fromQualifiedName(parameter)),
                                                                                    restParameters.contains(parameter),
                                                                                    true);
        myCachedFunctionData.parameterTypes.put(parameter, decorator);
      }
    }

    private void addGenericParameters(@NotNull final Map<String, JSType> types) {
      // Template names are added to every non-null parameter type and to the return type set so
      // far by doc tags; nothing changes without template tags.
      if (genericParameters == null) return;

      for (Map.Entry<String, JSType> entry : types.entrySet()) {
        final JSType type = entry.getValue();
        if (type == null || genericParameters.isEmpty()) continue;
        entry.setValue(JSTypeUtils.addJSGenericParameters(type, genericParameters));
      }

      if (myCachedFunctionData.returnType != null && !genericParameters.isEmpty()) {
        myCachedFunctionData.returnType = JSTypeUtils.addJSGenericParameters(myCachedFunctionData.returnType, genericParameters);
      }
    }

    private void processFunctionLevelDocTag(MetaDocType type,
                                            String matchValue,
                                            JSFunctionCachedData cachedFunctionData,
                                            JSTypeSource typeSource) {
      if (type == MetaDocType.RETURN) {
        // Each return tag overwrites the previous one, so the last one wins.
        cachedFunctionData.returnType = JSTypeUtils.createTypeFromJSDoc(matchValue, typeSource);
      }
      else if (type == MetaDocType.TYPE) {
        JSType jsType = JSTypeUtils.createTypeFromJSDoc(matchValue, typeSource);

        if (jsType != null) {
          // For function expressions, a function type is spread: its parameter types pair
          // positionally with the declared parameters, stopping when either runs out, and its
          // return type is kept. Any other type is wrapped in JSApplyCallType.
          if (!treatTypeAsReturnType) {
            if (jsType instanceof JSFunctionType) {
              final Iterator<String> parametersIterator = cachedFunctionData.declaredParameters.iterator();
              for (JSParameterTypeDecorator parameterType : ((JSFunctionType)jsType).getParameters()) {
                if (!parametersIterator.hasNext()) break;
                cachedFunctionData.parameterTypes.put(parametersIterator.next(), parameterType);
              }
              jsType = ((JSFunctionType)jsType).getReturnType();
            }
            else {
              jsType = new JSApplyCallType(jsType, typeSource);
            }
          }
          cachedFunctionData.returnType = jsType;
        }
      }
      else if (type == MetaDocType.CONSTRUCTOR ||
               type == MetaDocType.CONSTRUCTS ||
               type == MetaDocType.CLASS ||
               type == MetaDocType.INTERFACE) {
        // Any of these class-like tags makes the function count as a constructor.
        cachedFunctionData.constructor = true;
      }
    }
  }

  public String getQualifiedName() {
    // Built from the namespace and the name.
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  public boolean isNamespaceExplicitlyDeclared() {
    // The base class always reports the namespace as explicitly declared.
    return true;
  }

  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.getAccessType();
    }
    return JSPsiImplUtils.getAccessType(this);
  }

  public boolean isAnonymousFunctionCall() {
    // The base class never reports an anonymous function call.
    return false;
  }

  @Nullable
  public JSAttributeList getAttributeList() {
    return JSUtils.getAttributeList(this);
  }

  @Override
  public boolean isGenerator() {
    final T stub = getGreenStub();

    if (stub != null) {
      return stub.isGenerator();
    }
    final JSAttributeList list = getAttributeList();

    if (list != null && list.hasModifier(JSAttributeList.ModifierType.GENERATOR)) {
      return true;
    }
    return getNode().findChildByType(JSTokenTypes.MULT) != null;
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    // Functions directly inside a JSClass never count. Otherwise the inherited answer wins, and a
    // constructor without one counts as a class.
    final T stub = getGreenStub();
    if (stub != null) return stub.isClassOrInterface();

    if (getParent() instanceof JSClass) return JSElementBase.ClassOrInterface.NONE;

    final JSElementBase.ClassOrInterface classOrInterface = super.isClassOrInterface();

    return classOrInterface != JSElementBase.ClassOrInterface.NONE ? classOrInterface :
           (isConstructor() ? JSElementBase.ClassOrInterface.CLASS : JSElementBase.ClassOrInterface.NONE);
  }

  @Override
  public boolean useTypesFromJSDoc() {
    return true;
  }

  @Override
  public boolean isArrowFunction() {
    return false;
  }

  @Override
  public boolean isShorthandArrowFunction() {
    return false;
  }

  @Override
  public boolean hasExplicitlyDeclaredReturnType() {
    final T stub = getGreenStub();
    if (stub != null) {
      return stub.hasExplicitlyDeclaredReturnType();
    }
    final JSType returnType = getReturnType();
    if (returnType == null) return false;
    final PsiElement sourceElement = returnType.getSource().getSourceElement();
    return sourceElement instanceof PsiComment || sourceElement instanceof JSTypeDeclaration ||
           returnType.getSource().getLanguage() == JSTypeSource.SourceLanguage.AS;
  }
}
