/*
 * Supplies the bundled webpack JSON schema for configuration objects written in JavaScript files,
 * one provider per schema generation. Each concrete subclass fixes a WebpackVersion, and the
 * constructor resolves the matching schema file once. isAvailable gates a PSI element on four
 * things: the highlighting inspection being enabled and not suppressed, the file looking like a
 * webpack config, the element lying inside a config object found by getModuleExportsParts and at
 * top level, and the project's detected webpack version equalling the provider's own.
 * getModuleExportsParts walks the file's assignments and variables, unwraps their initializers and
 * collects the text ranges of the config literals.
 */
package com.intellij.lang.javascript.frameworks.webpack;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.json.JSJsonSchemaProviderBase;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.JBIterable;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WebpackInJavaScriptJsonSchemaProvider extends JSJsonSchemaProviderBase {
  /**
   * The schema of webpack 2 and 3 (webpack-schema.json).
   */
  public static final class Webpack2 extends WebpackInJavaScriptJsonSchemaProvider {
    public Webpack2() {
      super(WebpackUtil.WebpackVersion.LIKE2);
    }
  }

  /**
   * The schema of webpack 4 and later (webpack-schema4.json).
   */
  public static final class Webpack4 extends WebpackInJavaScriptJsonSchemaProvider {
    public Webpack4() {
      super(WebpackUtil.WebpackVersion.LIKE4);
    }
  }

  /**
   * Maps LIKE2 and LIKE4 to their bundled schema resources, so UNKNOWN and NO get null and no
   * schema is offered.
   */
  @Nullable
  private static VirtualFile getWebpackSchemaFile(@NotNull WebpackUtil.WebpackVersion version) {
    if (WebpackUtil.WebpackVersion.LIKE2.equals(version)) {
      return loadFile(WebpackInJavaScriptJsonSchemaProvider.class, "/jsonSchemas/webpack-schema.json");
    }
    if (WebpackUtil.WebpackVersion.LIKE4.equals(version)) {
      return loadFile(WebpackInJavaScriptJsonSchemaProvider.class, "/jsonSchemas/webpack-schema4.json");
    }
    return null;
  }

  @NotNull
  private final WebpackUtil.WebpackVersion myVersion;
  /**
   * Computed once in the constructor and held for the provider's lifetime; null when the version
   * has no bundled schema.
   */
  private final VirtualFile mySchemaFile;

  public WebpackInJavaScriptJsonSchemaProvider(@NotNull WebpackUtil.WebpackVersion version) {
    myVersion = version;
    mySchemaFile = getWebpackSchemaFile(version);
  }

  @Override
  public VirtualFile getSchemaFile() {
    return mySchemaFile;
  }

  @Override
  public boolean isAvailable(@NotNull PsiElement element) {
    // Because the project has a single detected version, at most one of Webpack2 and Webpack4
    // answers true for an element in the same project state.
    return isWebpackInspectionAllowed(element) && isApplicable(element) && myVersion.equals(WebpackUtil.getWebpackVersion(element.getProject()));
  }

  static boolean isAvailableForFile(@NotNull PsiFile file) {
    // The registry switch defaults to enabled when the key is not set.
    if (!Registry.is("JavaScript.WebPack.With.JsonSchema", true)) {
      return false;
    }

    return isWebpackFile(file.getName(), file.getFileType());
  }

  static boolean isWebpackFile(String fileName, FileType fileType) {
    // The name test is a case-insensitive substring match, so webpack.config.js and
    // MyWebPack.dev.js both pass it; the file type must also be one of the JavaScript dialects.
    return StringUtil.containsIgnoreCase(fileName, "webpack") && DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType);
  }

  @Nullable
  public static VirtualFile getSchemaIfApplicable(@NotNull PsiElement element) {
    if (!isApplicable(element)) {
      return null;
    }
    WebpackUtil.WebpackVersion version = WebpackUtil.getWebpackVersion(element.getProject());
    return getWebpackSchemaFile(version);
  }

  protected static boolean isApplicable(@NotNull PsiElement element) {
    // Elements without a containing file cannot be placed in a webpack file, so they are rejected
    // before any file-based check.
    if (element.getContainingFile() == null) {
      return false;
    }
    // Only the range computation from getModuleExportsParts is passed to isInSupportedArea, so the
    // element must fall inside one of the config literals found there.
    return isAvailableForFile(element.getContainingFile()) &&
           isInSupportedArea(element, WebpackInJavaScriptJsonSchemaProvider::getModuleExportsParts) &&
           isInTopLevelObject(element);
  }

  static boolean isWebpackInspectionAllowed(@NotNull PsiElement element) {
    if (element.getContainingFile() == null) {
      return false;
    }

    // Looks up WebpackConfigHighlightingInspection by its short name in the current profile, then
    // requires it to be enabled at this element, present in the profile and not suppressed for the
    // element.
    InspectionProfileImpl profile = InspectionProfileManager.getInstance(element.getProject()).getCurrentProfile();
    String name = InspectionProfileEntry.getShortName(WebpackConfigHighlightingInspection.class.getSimpleName());
    InspectionToolWrapper tool = profile.getInspectionTool(name, element.getProject());
    return profile.isToolEnabled(HighlightDisplayKey.find(name), element) && tool != null && !tool.getTool().isSuppressedFor(element);
  }

  @NotNull
  static List<TextRange> getModuleExportsParts(@NotNull PsiFile file) {
    // Function bodies are not descended into, so only top-level assignments and variables are
    // considered. Each one's initializer is reduced to config object or array literals, and their
    // ranges come back ordered by start offset.
    return SyntaxTraverser.psiTraverser(file)
      .forceIgnore(Conditions.instanceOf(JSFunction.class))
      .filter(Conditions.instanceOf(JSAssignmentExpression.class, JSVariable.class))
      .traverse()
      .map(el -> getInitializer(el))
      .flatten(el -> collectFromInitializer(el))
      .map(el -> el.getTextRange())
      .sort(Comparator.comparingInt(TextRange::getStartOffset))
      .toList();
  }

  @Nullable
  private static JSExpression getInitializer(PsiElement el) {
    if (el instanceof JSAssignmentExpression) {
      return getModuleExportsAssignmentInitializer((JSAssignmentExpression)el);
    }
    else if (el instanceof JSVariable && "webpackConfig".equalsIgnoreCase(((JSVariable)el).getName())) {
      return ((JSVariable)el).getInitializer();
    }
    return null;
  }

  @NotNull
  private static JBIterable<JSExpression> collectFromInitializer(@Nullable final JSExpression initializer) {
    // A function initializer can yield several candidate expressions, and each is unwrapped
    // separately; any other initializer is first normalised by computeDefaultInitializer.
    if (initializer instanceof JSFunction) {
      return computeInitializersFromFunction((JSFunction)initializer)
        .flatten(element -> getConfigOrConfigArray(element));
    }
    else {
      return getConfigOrConfigArray(computeDefaultInitializer(initializer));
    }
  }

  @NotNull
  private static JBIterable<JSExpression> getConfigOrConfigArray(@Nullable JSExpression initializer) {
    // Parentheses are stripped so that ({ entry: 'a' }) is treated like the bare literal.
    initializer = JSUtils.unparenthesize(initializer);
    if (initializer instanceof JSObjectLiteralExpression || initializer instanceof JSArrayLiteralExpression) {
      return JBIterable.of(initializer);
    }

    if (initializer instanceof JSNewExpression) {
      return getFromPromise((JSNewExpression)initializer);
    }

    return JBIterable.empty();
  }

  @NotNull
  private static JBIterable<JSExpression> getFromPromise(@NotNull JSNewExpression newExpression) {
    final JSExpression methodExpression = newExpression.getMethodExpression();
    // Only a constructor reference named exactly Promise qualifies; any other new expression
    // yields nothing.
    if (!JSSymbolUtil.isAccurateReferenceExpressionName(methodExpression, "Promise")) {
      return JBIterable.empty();
    }

    JSExpression[] arguments = newExpression.getArguments();
    if (arguments.length == 0) {
      return JBIterable.empty();
    }

    final JSExpression firstArg = arguments[0];
    if (firstArg instanceof JSFunctionExpression) {
      // Arrow functions with an expression body have no block and yield nothing.
      JSBlockStatement body = ((JSFunctionExpression)firstArg).getBlock();
      if (body != null) {
        final JSParameterListElement firstParameter = ArrayUtil.getFirstElement(((JSFunctionExpression)firstArg).getParameters());
        if (firstParameter instanceof JSParameter) {
          // Finds calls in the executor body whose callee resolves to its first parameter, such as
          // resolve({ entry: 'a' }) inside function(resolve) {...}. Only the first argument
          // encountered is kept, and only if it is an object literal, so resolve(cfg) followed by
          // resolve({...}) yields nothing.
          return SyntaxTraverser.psiTraverser(body)
            .filter(JSCallExpression.class)
            .filter(call -> isReferenceToParameter(call.getMethodExpression(), (JSParameter)firstParameter))
            .flatten(call -> JBIterable.of(call.getArguments()))
            .take(1)
            .filter(Conditions.instanceOf(JSObjectLiteralExpression.class));
        }
      }
    }

    return JBIterable.empty();
  }

  @Contract("null, _ -> false")
  private static boolean isReferenceToParameter(@Nullable JSExpression expression, @NotNull JSParameter parameter) {
    // The cheap name comparison runs before resolve, so resolution is attempted only on references
    // whose text already matches the parameter name.
    return expression instanceof JSReferenceExpression &&
           JSSymbolUtil.isAccurateReferenceExpressionName(expression, parameter.getName()) &&
           ((JSReferenceExpression)expression).resolve() == parameter;
  }
}
