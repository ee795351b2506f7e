/*
 * Chooses, per JavaScript dialect, which implementation of each analysis handler the plugin uses:
 * type evaluation, expected types, reference resolve, completion, indexing, control flow and
 * read/write access detection. Callers get an instance through forElement or forLanguage. These
 * look up the factory registered for the language under the extension point and fall back to one
 * shared default instance when there is no language or no registration. The instance methods here
 * build or return the plain JavaScript handlers, and a dialect changes behaviour by subclassing
 * and overriding them. The static findExpectedType overloads go through the same lookup, so the
 * chosen dialect's newExpectedTypeEvaluator does the work.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeEvaluator;
import com.intellij.lang.javascript.findUsages.JSDefaultReadWriteAccessDetector;
import com.intellij.lang.javascript.findUsages.JSDialectSpecificReadWriteAccessDetector;
import com.intellij.lang.javascript.index.JSCustomIndexer;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.index.JSIndexContentBuilder;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowBuilder;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.JavaScriptTypeHelper;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.util.JSPsiHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Constructs handlers which have different implementations in different dialects
 */
public class JSDialectSpecificHandlersFactory {
  /**
   * Registrations are keyed by Language, and the extension's lookup may yield null when nothing is
   * registered; forLanguage below turns that null into the default factory.
   */
  public static final LanguageExtension<JSDialectSpecificHandlersFactory> EP_NAME = new LanguageExtension<>("JavaScript.dialectSpecificHandlersFactory");

  @NotNull
  public static JSDialectSpecificHandlersFactory forElement(@Nullable final PsiElement element) {
    // A null element skips dialect detection and gives a null language, which forLanguage maps to
    // the default, so forElement(null) still returns a factory.
    final Language language = element != null ? DialectDetector.languageOfElement(element) : null;
    return forLanguage(language);
  }

  @NotNull
  public static JSDialectSpecificHandlersFactory forLanguage(@Nullable final Language language) {
    // Both a null language and a language with no registered factory end at DEFAULT_INSTANCE,
    // which is what keeps the @NotNull promise.
    final JSDialectSpecificHandlersFactory dialectSpecific = language != null ? EP_NAME.forLanguage(language) : null;
    return dialectSpecific != null ? dialectSpecific : DEFAULT_INSTANCE;
  }

  /**
   * Shared fallback used whenever no dialect-specific factory is found; it supplies the plain
   * JavaScript handlers defined in this class.
   */
  private static final JSDialectSpecificHandlersFactory DEFAULT_INSTANCE = new JSDialectSpecificHandlersFactory();

  @NotNull
  public JSTypeEvaluator newTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    // This uses getTypeEvaluationHelper(), so a subclass that only overrides the helper
    // changes the evaluator built here.
    return new TypeScriptTypeEvaluator(context, processor, getTypeEvaluationHelper());
  }

  /**
   * @deprecated See {@link com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper#getGenericTypeEvaluator()}
   */
  @NotNull
  @Deprecated
  public JSGenericTypesEvaluator getGenericTypeEvaluator() {
    return getTypeEvaluationHelper().getGenericTypeEvaluator();
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression expression) {
    // Shorthand for the EXPECTED kind: findExpectedType(expr) behaves the same as
    // findExpectedType(expr, JSExpectedTypeKind.EXPECTED).
    return findExpectedType(expression, JSExpectedTypeKind.EXPECTED);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSProperty expression, JSExpectedTypeKind kind) {
    // The factory is picked from the property's own dialect, and that factory's evaluator computes
    // the type; the result is whatever the evaluator returns and may be null.
    return forElement(expression).newExpectedTypeEvaluator(expression, kind).findExpectedType();
  }

  @NotNull
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement element, @NotNull JSExpectedTypeKind kind) {
    return new ExpectedTypeEvaluator(element, kind);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull final JSExpression expression, JSExpectedTypeKind kind) {
    return forElement(expression).newExpectedTypeEvaluator(expression, kind).findExpectedType();
  }

  @NotNull
  public JSFileCachedDataEvaluator newFileCachedDataEvaluator(JSFileCachedData data) {
    return new JSFileCachedDataEvaluator(data);
  }

  @NotNull
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(JSReferenceExpressionImpl expr,
                                                                                                       boolean incompleteCode) {
    // A new resolver is built per call for the given expression, with incompleteCode passed
    // through unchanged.
    return new JSReferenceExpressionResolver(expr, incompleteCode);
  }

  @Nullable
  public JSLookupPriority getSpecificCompletionVariantPriority(PsiElement element) {
    // Null means the default factory gives no dialect-specific completion priority; dialects
    // override this to return one.
    return null;
  }

  @NotNull
  public JSClassResolver getClassResolver() {
    return JSClassResolver.getInstance();
  }

  @NotNull
  public JSImportHandler getImportHandler() {
    return JSImportHandler.getInstance();
  }

  @NotNull
  public QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(final ResultSink resultSink, PsiFile file) {
    return new QualifiedItemProcessor<>(resultSink, file);
  }

  @NotNull
  public JSTypeHelper getTypeHelper() {
    return JavaScriptTypeHelper.getInstance();
  }

  @NotNull
  public JSCustomIndexer createCustomIndexer(@NotNull PsiFile file, @NotNull JSIndexContentBuilder consumer) {
    return new JSCustomIndexer(file, consumer);
  }

  @NotNull
  public AccessibilityProcessingHandler createAccessibilityProcessingHandler(@Nullable PsiElement qualifier,
                                                                             boolean qualified) {
    return new AccessibilityProcessingHandler(qualifier);
  }

  @NotNull
  public JSPsiHelper getPsiHelper() {
    return JSPsiHelper.INSTANCE;
  }

  public <T extends ResultSink> QualifiedItemProcessor<T> createQualifiedItemProcessor(@NotNull T sink,
                                                                                       @NotNull PsiElement referenceExpression) {
    // Unlike createCompletionItemProcessor, this builds the JavaScript-specific processor subclass
    // around the sink and the reference expression being processed.
    return new JavaScriptQualifiedItemProcessor<>(sink, referenceExpression);
  }

  @NotNull
  public ControlFlow getControlFlow(@NotNull JSElement scope) {
    // The control flow is rebuilt from the scope on every call; this method keeps no cache of its
    // own.
    return new JSControlFlowBuilder(scope).getControlFlow();
  }

  @NotNull
  public JSDialectSpecificReadWriteAccessDetector getReadWriteAccessDetector() {
    return JSDefaultReadWriteAccessDetector.INSTANCE;
  }

  /**
   * Overriding this changes both getGenericTypeEvaluator and newTypeEvaluator.
   */
  public JSTypeEvaluationHelper getTypeEvaluationHelper() {
    // With this default, both newTypeEvaluator and getGenericTypeEvaluator use
    // JSTypeEvaluationHelper.DEFAULT.
    return JSTypeEvaluationHelper.DEFAULT;
  }

}
