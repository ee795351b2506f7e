package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonFile;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  private JSExpression processApplyOrCallMethodCall(final @NotNull JSExpression methodExpression, final @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      // The lambda's result is never used, so the finding is carried out through this Ref. Only
      // the first resolve target that lives in a core ECMAScript library file matters.
      final Ref<Boolean> referencesLib = Ref.<Boolean>create(false);
      processItem(qualifier,
                  () -> {
                    for(ResolveResult result:invoked.multiResolve(false)) {
                      final PsiElement element = result.getElement();
                      if (element!=null) {
                        String fileName = element.getContainingFile().getName();

                        if ("ECMAScript.js2".equals(fileName) ||
                            JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
                          referencesLib.set(true);
                          return null;
                        }
                      }
                    }
                    return null;
                  });
      // When call or apply resolves to the library method, the qualifier is evaluated instead, so
      // for f.call(x) the type comes from f rather than from the built-in call.
      if (referencesLib.get()) return qualifier;
    }
    return methodExpression;
  }

  private boolean processCreateMethodCall(final @NotNull JSCallExpression callExpression, final @NotNull JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);

    processItem(
      invoked,
      () -> {
        final JSExpression[] arguments = callExpression.getArguments();
        final JSExpression firstArgument = arguments.length > 0 ? arguments[0]:null;

        // For Object.create(proto), the result takes the type of the first argument. Any type
        // added this way is marked as guessed.
        if (JSSymbolUtil.isAccurateReferenceExpressionName(invoked,"Object", "create")) {
          final boolean typeIsGuessed = myContext.isTypeGuessed();

          myContext.setTypeIsGuessed(true);
          evaluateTypes(firstArgument);
          // This restores the caller's guessed flag, so forcing it on for this argument does not
          // leak into later evaluation.
          myContext.setTypeIsGuessed(typeIsGuessed);
          processed.set(true);
          return null;
        }
        // A strict declared return type on the resolved function wins over naming the type after
        // the first argument. In that case nothing is marked processed and the caller falls back.
        boolean hasExplicitReturnType = false;
        {
          PsiElement resolve = invoked.resolve();
          if (resolve != null) {
            JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, invoked, true);
            if (functionItem != null) {
              JSType type = functionItem.getReturnType();
              if (JSTypeUtils.isStrictType(type)) hasExplicitReturnType = true;
            }
          }
        }
        // The first argument names the type either as a quoted string or as a reference. For
        // example, create("a.B") and create(a.B) both add the named type a.B.
        if (!hasExplicitReturnType && (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
            firstArgument instanceof JSReferenceExpression)) {
          String typeString;
          if (firstArgument instanceof JSReferenceExpression) {
            typeString = JSQualifiedNameImpl
              .toString(JSSymbolUtil.getAccurateReferenceName(((JSReferenceExpression)firstArgument)));
          }
          else {
            typeString = ((JSLiteralExpression)firstArgument).getStringValue();
          }
          // A null name adds no type, but the call still counts as processed.
          if (typeString != null) {
            final JSType type = JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument,false), JSTypeContext.UNKNOWN);
            addType(type, firstArgument);
          }
          processed.set(true);
          return null;
        }

        return null;
      }
    );

    return Boolean.TRUE.equals(processed.get());
  }

  private void addModuleFromRequire(@NotNull PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      addTypeFromExternalModuleReferenceResolveResult(element, true);
      return null;
    });
  }

  protected final void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement element) {
    if (element == null) return;
    addTypeFromExternalModuleReferenceResolveResult(element, false);
  }

  protected void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement element, boolean hasRequireReference) {
    if (element instanceof JSFile) {
      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      final PsiFile placeFile = processedExpression != null ? processedExpression.getContainingFile() : null;
      final JSFile jsFile = (JSFile)element;

      // The default-export fallback is enabled only when three things hold. The requesting file
      // has no ES6 syntax, it is JavaScript or reached through require, and the target module does
      // use ES6 syntax.
      addTypeFromModuleFile(jsFile,
                            (placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax()) &&
                            (DialectDetector.isJavaScript(processedExpression) || hasRequireReference) &&
                            jsFile.hasES6Syntax());
    } else if (element instanceof JsonFile) {
      applyContextAndProcessResolvedElement(element);
    } else if (element instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(element, myContext);
    } else {
      addTypeFromResolveResult(element);
    }
  }

  private void addTypeFromModuleFile(@NotNull final JSFile jsFile, boolean processDefaultExportForLegacyCompatibility) {
    applyContextAndProcessResolvedElement(jsFile);

    Collection<PsiElement> elements = JSResolveUtil.getExportedElements(jsFile);
    elements = Collections.unmodifiableCollection(elements);
    // The default export is consulted only when the module has no other exported elements.
    if (elements.isEmpty() && processDefaultExportForLegacyCompatibility) {   // for ES6 compatibility purposes
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      // An export default assignment is replaced by what it resolves to locally. If that resolves
      // to nothing, no elements are processed.
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally((JSExportAssignment)defaultExport);
        if (resolvedExportAssignment != null) {
          elements = Collections.singleton(resolvedExportAssignment);
        }
      }
      else if (defaultExport != null) {
        elements = Collections.singleton(defaultExport);
      }
    }

    for (final PsiElement exportedElement : elements) {
      // Each exported element is evaluated under the same evaluation guard used for modules
      // reached through require.
      processWithEvaluationGuard(exportedElement, () -> {
        addTypeFromResolveResult(exportedElement);
        return null;
      });

    }
  }

  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    // A named initializer is resolved in the scope of the export. Otherwise the stub-safe element
    // of the assignment itself is used, and null means neither is available.
    final String reference = defaultExport.getInitializerReference();
    if (reference != null) {
      final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) return localResolve;
    }
    else {
      final JSElement element = defaultExport.getStubSafeElement();
      if (element != null) return element;
    }
    return null;
  }

  /**
   * An explicit export reference contributes both the module.exports and the exports namespaces,
   * each in a static context.
   */
  private static void addDefaultExportNamespaces(@NotNull PsiElement expression, @NotNull JSEvaluateContext context, @NotNull JSTypeProcessor typeProcessor) {
    PsiFile file = expression.getContainingFile();
    JSNamespace ns = JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromComponents("module", "exports"), JSContext.STATIC, file, true, true, true
    );

    applyContextAndProcessNamespace(ns, context, expression, typeProcessor);
    JSNamespace exportsNs = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(exportsNs, context, expression, typeProcessor);
  }

  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;
  
  @NotNull
  protected JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  protected boolean processFunction(final @NotNull JSFunction function) {
    boolean thereIsSomeType;
    // Without AST access, only stub-level information is used. The pending apply element decides
    // which type is built, and this branch always reports that some type exists, even when nothing
    // was added.
    if (!isAstAccessAllowed(function, true)) {
      final JSApplyContextElement jsContext = getEvaluationContext().peekJSElementToApply();
      if (jsContext instanceof JSApplyCallElement) {
        final JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);

        if (type != null) {
          // The call element is already accounted for by the return type, so it is removed while
          // that type is added.
          getEvaluationContext().processWithoutTopJSElementToApply((Runnable)() -> addType(type, function, true));
        }
      } else if (jsContext instanceof JSApplyInstanceContextElement) {
        final JSType type = getTypeFromConstructorName(function);

        if (type != null) {
          // In an instance context the type comes from the constructor's class or the function's
          // qualified name.
          getEvaluationContext().processWithoutTopJSElementToApply((Runnable)() -> addType(type, function, true));
        }
      } else {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
        addTypeFromLocalName(function);
      }
      thereIsSomeType = true;
    } else {
      final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();

      final boolean inCall = elementToApply instanceof JSApplyCallElement ||
                             elementToApply instanceof JSApplyInstanceContextElement;
      if (function.isGetProperty()) {
        final JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());
        if (returnType != null) addType(returnType, null);

        // For a getter, the type is the accessor's value type, and the result is false when none
        // is known.
        thereIsSomeType = returnType != null;
      }
      else if (function.isSetProperty()) {
        final JSType parameterType = JSResolveUtil.getTypeFromSetAccessor(function);
        if (parameterType != null) addType(parameterType, null);

        thereIsSomeType = parameterType != null;
      }
      else if (!inCall) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
        // In TypeScript the function type is built from the declared signature.
        if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
          addType(TypeScriptTypeParser.buildFunctionType(function), function);
        }
        else {
          final JSExpression returned;
          // A type built from the body is tried only for functions in the current file that return
          // a single expression. Tree loading is forced for that one lookup.
          if (isFromCurrentFile(function) &&
              (returned = JSStubBasedPsiTreeUtil.forceAllowTreeLoading(
                function.getContainingFile(), () -> JSPsiImplUtils.getReturnedExpressionIfSingle(function)
              )) != null
              ) {
            final List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();

            for (JSParameterListElement parameter: function.getParameters()) {
              parameterTypes.add(parameter.getTypeDecorator());
            }

            final JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
            JSFunctionTypeImpl type = new JSFunctionTypeImpl(explicitlyDeclaredSource, parameterTypes, getExpressionTypeInContext(returned));

            addType(type, function);
          } else {
            JSType functionType;
            // A JavaScript function with a qualified name becomes a static named type. Anonymous
            // functions get a generic function type.
            if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
              final String name = function.getQualifiedName();

              functionType = name != null
                                      ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC)
                                      : JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
            } else {
              functionType = JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
            }

            addType(functionType, function);
          }
        }
        thereIsSomeType = true;
      }
      else {
          // The top apply element is popped and passed on, so the call or construction is applied
          // to this function.
          thereIsSomeType =  myContext.processWithoutTopJSElementToApply(
              (Processor<JSApplyContextElement>)applyElement -> _lambda$processFunction$30(function, applyElement));
      }
    }

    return thereIsSomeType;
  }

  @Nullable
  private static JSType getTypeFromConstructorName(final @NotNull JSFunction function) {
    JSType result = null;

    final JSClass contextClass;
    // A class constructor yields an instance of the containing class, and only when that class has
    // a qualified name.
    if (function.isConstructor() && (contextClass = JSUtils.getMemberContainingClass(function)) != null) {
      String qName = contextClass.getQualifiedName();

      if (qName != null) {
        result = JSNamedTypeFactory.createType(
          qName,
          JSTypeSourceFactory.createTypeSource(contextClass,false),
          JSContext.INSTANCE
        );
      }
    } else {
      // An anonymous function expression directly under export default has no name. It is typed
      // with the explicit name "default", including the quotes.
      if (function instanceof JSFunctionExpression && function.getName() == null &&
          function.getContext() instanceof ES6ExportDefaultAssignment) {
        return JSNamedTypeFactory.createExplicitlyDeclaredType("\"default\"", function);
      }

      String name = getElementQName(function);
      if (name != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
        final JSNamespace ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(name), typeSource, JSTypeContext.INSTANCE, true, false);
        result = ns;
      }
    }
    return result;
  }

  private void processRefExpr(final @NotNull JSReferenceExpression expression) {
    final String referenceName;
    referenceName = expression.getReferenceName();

    // Outside TypeScript, Foo.prototype is evaluated as Foo in an instance context. This applies
    // only when the qualifier is itself a reference; otherwise normal resolution continues.
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      JSExpression exprQualifier = expression.getQualifier();

      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    } else if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      final JSExpression qualifier = expression.getQualifier();

      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier));
        return;
      }
    }

    if (JSSymbolUtil.isExplicitExportReference(expression) && DialectDetector.isJavaScript(expression)) {
      addDefaultExportNamespaces(expression, myContext, myTypeProcessor);
      return;
    }

    boolean thereIsSomeType = myContext.processExpression(expression, getComplexityTracker(), () -> {
      boolean typeAdded = false;
      final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);

      if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
        // Once the type is guessed it stays guessed. A non-strict resolve turns the flag on but
        // never turns it off.
        myContext.setTypeIsGuessed(myContext.isTypeGuessed() ||
                                 !JSResolveUtil.isResolveStrict(expression, resolveResults));

        for (ResolveResult r : resolveResults) {
          // The compound assignment keeps every result processed even after one has added a type.
          typeAdded |= addTypeFromResolveResult(referenceName, r);
        }
      }
      return typeAdded;
    });

    // Additional types come from the reference that starts the call chain. ActionScript skips this
    // step.
    if (!DialectDetector.isActionScript(expression)) {
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);
      thereIsSomeType |= addAdditionalTypes(localQualifier, expression);
    }

    if (!thereIsSomeType) {
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);
      // The type built from the reference text is used only when an instance is expected.
      // Otherwise the expression is recorded as unknown.
      if (typeFromReferenceExpression != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(typeFromReferenceExpression, expression);
      } else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }
  }

  protected boolean addTypeFromResolveResult(String referenceName, ResolveResult resolveResult) {
    PsiElement element = resolveResult.getElement();

    // An empty resolve result adds neither a namespace nor a type.
    if (element == null) return false;
    addLocalNamespaceFromImport(referenceName, resolveResult);
    return addTypeFromResolveResult(element);
  }

  protected void addLocalNamespaceFromImport(String referenceName, ResolveResult r) {
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
      if (anImport instanceof ES6ImportExportSpecifier) {
        // local reference should be defined as a namespace
        if (Objects.equals(referenceName, anImport.getDeclaredName())) {
          JSNamespace nsFromImport = JSNamedTypeFactory
            .createNamespace(JSQualifiedNameImpl.create(referenceName, null), JSContext.STATIC, anImport, true, true, true);
          addNamespace(nsFromImport, anImport);
        }
      }
    }
  }

  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression expression) {
    final ResolveResult[] resolveResults = expression.multiResolve(false);
    return resolveResults;
  }

  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] resolveResults) {
    // Twenty or more resolve results are skipped, so for example 25 matches add no type.
    // TypeScript declaration merging is the exception and is always processed.
    return resolveResults.length >= 20 &&
           !JSResolveUtil.isTypeScriptDeclarationMerging(resolveResults);
  }

  protected final boolean addTypeFromResolveResult(@NotNull PsiElement element) {
    // The source is recorded before a proxy is swapped for its backing element, so the source
    // stays the proxy.
    myContext.setSource(element);
    
    if (element instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      element = ((TypeScriptProxyImplicitElementWithBackingItem)element).getBackingElement();
    }

    for (FrameworkIndexingHandler frameworkHandler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // The non-short-circuit operator makes both handler methods run. The first handler that
      // reports a type ends processing.
      if (frameworkHandler.addTypeFromResolveResult(this, myContext, element) |
          frameworkHandler.addTypeFromResolveResult(this, element, false)) {
        return true;
      }
    }

    JSDocComment comment = JSStubBasedPsiTreeUtil.findOwnDocComment(element);

    // A JSDoc alias adds a static namespace type in addition to what follows; it does not end
    // processing.
    if (comment != null) {
      String alias = comment.getAlias();
      if (alias != null) {
        addType(
          JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(alias), JSContext.STATIC, comment),
          comment
        );
      }
    }

    // A field variable always counts as having produced a type.
    if (element instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)element);
      return true;
    } else {
      return addTypeFromElementResolveResult(element);
    }
  }
}
