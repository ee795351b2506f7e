/*
 * Defines the base type for framework-specific hooks into JavaScript indexing and type evaluation,
 * where most instance methods are defaults that do nothing, pass their data argument back, or
 * return false, null or an empty array. Handlers come from the
 * "JavaScript.frameworkIndexingHandler" extension point: getIndexingHandlers maps each registered
 * bean to the handler it creates lazily. getExtensions returns that list unless the containing
 * file has handlers switched off. computeTotalVersion folds a base version and every handler's
 * class name and version into one number.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementCustomProvider;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvider;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeInfo;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FrameworkIndexingHandler {
  private static final ExtensionPointName<FrameworkIndexingHandlerEP> EP_NAME = ExtensionPointName.create("JavaScript.frameworkIndexingHandler");
  /**
   * Shared immutable list returned by getExtensions when a file disables handlers.
   */
  private static final List<FrameworkIndexingHandler> EMPTY_LIST = Collections.emptyList();

  public static List<FrameworkIndexingHandler> getIndexingHandlers() {
    // The extension list is read again on each call, but each bean builds its handler only once,
    // so repeated calls yield the same handler instances.
    return ContainerUtil.map(EP_NAME.getExtensionList(), handler -> handler.getHandler());
  }

  public void processFile(@NotNull JSFile file, @NotNull JSFileCachedData data){}

  public void processFile(@NotNull JSFile file, @NotNull JSIndexContentBuilder indexBuilder){}

  public boolean processProperty(@Nullable String fileName, @NotNull JSProperty property, @NotNull JSElementIndexingData outData){
    return true;
  }

  public boolean processCustomElement(@NotNull PsiElement customElement, @NotNull JSIndexContentBuilder builder){
    return true;
  }
  /**
   * JSCustomIndexer calls processCustomElement only for elements this returns true for. A false
   * result from processCustomElement marks the element as claimed, and for an XML tag that
   * replaces namespace computation with an empty namespace.
   */
  public boolean canProcessCustomElement(@NotNull PsiElement element){ return false; }

  @NotNull public String[] interestedProperties(){ return ArrayUtilRt.EMPTY_STRING_ARRAY;}

  /**
   * Returns the incoming data unchanged, which may be null, so a handler that has nothing to add
   * passes it through.
   */
  @Nullable public JSElementIndexingData processAnyProperty(@NotNull final JSProperty property, @Nullable final JSElementIndexingData outData){
    return outData;
  }

  @NotNull
  public String[] implicitProviderMethodNames() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  @NotNull
  public String[] inheritanceMethodNames() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  public void processCallExpression(JSCallExpression callExpression, @NotNull JSElementIndexingData outData){

  }

  public boolean shouldCreateStubForCallExpression(final ASTNode node) {
    return false;
  }

  public boolean shouldCreateStubForLiteral(final ASTNode node) {
    return false;
  }

  /**
   * This method return true of code analysis should use the {@link FrameworkIndexingHandler#createLiteralImplicitElementProvider(String)} for
   * this literal expression
   * @param expression - literal expression to be checked
   * @return true if the expression have literal provider
   */
  public boolean hasSignificantValue(@NotNull JSLiteralExpression expression) {
    return false;
  }

  @Nullable
  public String resolveContextFromProperty(final JSObjectLiteralExpression objectLiteralExpression, final boolean returnPropertiesNamespace) {
    return null;
  }

  @Nullable
  public JSElementIndexingData processJSDocComment(@NotNull JSDocComment comment, @Nullable JSElementIndexingData outData) {
    return outData;
  }

  public JSLiteralImplicitElementProvider createLiteralImplicitElementProvider(@NotNull String calledMethodName) {
    // Reached only when a subclass does not override this. With assertions enabled it fails,
    // naming the method and the handler class; otherwise it returns null.
    assert false:calledMethodName + " not implemented for " + getClass();
    return null;
  }

  @Nullable
  public JSLiteralImplicitElementCustomProvider createLiteralImplicitElementCustomProvider() {
    return null;
  }

  /**
   * @deprecated use {@link #addTypeFromResolveResult(JSTypeEvaluator, JSEvaluateContext, PsiElement)} instead
   */
  @Deprecated
  public boolean addTypeFromResolveResult(JSTypeEvaluator typeEvaluator,
                                          PsiElement resolveResult,
                                          boolean resolveFromCompletion) {
    return false;
  }

  public boolean addTypeFromResolveResult(@NotNull JSTypeEvaluator evaluator,
                                          @NotNull JSEvaluateContext context,
                                          @NotNull PsiElement result) {
    return false;
  }

  @Nullable
  public String getCustomStringIndexKey(@NotNull PsiElement elementToIndex) {
    return null;
  }

  /**
   * mark compatible changes of index built by this handler (e.g. bugfixes of file type),
   * change to this value avoids rebuild of index for unchanged files.
   * Renamings of handler/changes of it's behavior should block this method return and thus trigger index rebuild.
   *
   * @deprecated Use {@link FrameworkIndexingHandlerEP} instead, it has "version" attribute.
   */
  @Deprecated
  protected int getVersion() {
    // Finds the first bean whose implementation attribute equals the runtime subclass's fully
    // qualified name.
    FrameworkIndexingHandlerEP bean = ContainerUtil.find(EP_NAME.getExtensionList(), handler -> handler.implementationClass.equals(getClass().getName()));
    // Falls back to 1 when no bean matches or the bean has no version attribute. A non-numeric
    // version makes parseInt throw NumberFormatException.
    if (bean == null || bean.version == null) return 1;
    return Integer.parseInt(bean.version);
  }

  @Nullable
  public PsiElement findModule(@NotNull PsiElement result) {
    return null;
  }

  /**
   * Example: base 5, handler A with version "2", and handler B without a version, so B falls back
   * to getVersion and gets 1. The list ["baseVersion:5","A:2","B:1"] sorts to
   * ["A:2","B:1","baseVersion:5"]. Its hashCode is the total. Sorting makes the result independent
   * of registration order. Computing B's string instantiates B's handler.
   */
  static int computeTotalVersion(int baseVersion) {
    final List<FrameworkIndexingHandlerEP> handlers = EP_NAME.getExtensionList();
    List<String> versionList = new ArrayList<>(1 + handlers.size());
    versionList.add("baseVersion:" + baseVersion);
    for (FrameworkIndexingHandlerEP handler : handlers) {
      versionList.add(handler.implementationClass + ":" + handler.getVersionString());
    }
    Collections.sort(versionList);
    return versionList.hashCode();
  }

  public boolean indexImplicitElement(@NotNull JSImplicitElementStructure element, @Nullable IndexSink sink){
    return false;
  }

  @Nullable
  public JSElementIndexingDataImpl processDecorator(@NotNull ES6Decorator decorator, @Nullable JSElementIndexingDataImpl outData) {
    return outData;
  }

  @Nullable
  public JSElementIndexingDataImpl processClass(@NotNull JSClass jsClass, @Nullable JSElementIndexingDataImpl data) {
    return data;
  }

  public void addContextType(final JSTypeInfo typeInfo, final PsiElement host) {
    // do nothing
  }

  public void addContextNames(final PsiElement host, final List<String> contextNames) {

  }

  @NotNull
  public static List<FrameworkIndexingHandler> getExtensions(final ASTNode element){
    ASTNode current = element;
    // The element must lie under a file element: the loop climbs tree parents until it finds an
    // IFileElementType node.
    while (!(current.getElementType() instanceof IFileElementType)) {
      current = current.getTreeParent();
    }
    return getExtensions(current.getPsi());
  }

  @NotNull
  public static List<FrameworkIndexingHandler> getExtensions(PsiElement element) {
    // Only an explicit FALSE disables handlers; an unset value (null) keeps them on.
    if (element.getContainingFile().getUserData(JSFileStubBuilder.ALLOW_HANDLERS) == Boolean.FALSE) {
      return EMPTY_LIST;
    }
    return getIndexingHandlers();
  }

  @Nullable
  public JSType getExportsInnerAliasType(@NotNull JSQualifiedName referenceName, @NotNull JSTypeSource typeSource) {
    return null;
  }
}
