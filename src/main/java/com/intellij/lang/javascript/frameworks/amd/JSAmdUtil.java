package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CommonProcessors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AMD modules: the {@code define(id?, deps?, factory)} and {@code require(deps, callback)} calls, and
 * the base URL and path aliases that {@code require.config} declares (read from the index kept by
 * {@link JSAmdIndexingHandler}).
 */
public final class JSAmdUtil {
  /**
   * This class has static members only and is never instantiated.
   */
  private JSAmdUtil() {
  }

  /**
   * Sorts out the arguments of a define call: an optional module id, an optional array of
   * dependencies and the factory, in this order.
   */
  public static final class AmdLoaderCallParametersChecker {
    @Nullable private final JSLiteralExpression myId;
    @Nullable private final JSArrayLiteralExpression myArray;
    @Nullable private final JSExpression myFactory;
    private final boolean myCorrect;

    /**
     * Examples: define("id", ["a"], function () {}) and define({...}) are correct. define(["a"])
     * is correct with no factory. define("id") and define(5, function () {}) are not, because a
     * number literal is taken as the factory.
     */
    public AmdLoaderCallParametersChecker(@NotNull JSExpression[] arguments) {
      int index = 0;
      JSLiteralExpression id = null;
      JSArrayLiteralExpression array = null;
      if (index < arguments.length && arguments[index] instanceof JSLiteralExpression && ((JSLiteralExpression)arguments[index]).isQuotedLiteral()) {
        id = (JSLiteralExpression)arguments[index++];
      }
      if (index < arguments.length && arguments[index] instanceof JSArrayLiteralExpression) {
        array = (JSArrayLiteralExpression)arguments[index++];
      }
      JSExpression factory = index < arguments.length ? arguments[index++] : null;
      myId = id;
      myArray = array;
      myFactory = factory;
      // Any argument left over after the factory makes the call incorrect.
      myCorrect = index == arguments.length &&
                  (factory instanceof JSFunctionExpression || factory instanceof JSObjectLiteralExpression || factory == null && array != null);
    }

    public boolean isCorrect() {
      return myCorrect;
    }

    @Nullable
    public JSLiteralExpression getId() {
      return myId;
    }

    @Nullable
    public JSArrayLiteralExpression getArray() {
      return myArray;
    }

    @Nullable
    public JSFunctionExpression getCallback() {
      // An object literal factory is a correct factory but gives no callback.
      return myFactory instanceof JSFunctionExpression ? (JSFunctionExpression)myFactory : null;
    }
  }

  /**
   * A define or require call with a callback: its dependencies array and the function that gets
   * the modules as parameters.
   */
  public static final class AmdLoaderCall {
    @Nullable private final JSCallExpression myCall;
    @Nullable private final JSArrayLiteralExpression myModulesArray;
    @Nullable private final JSFunctionExpression myCallBackExpression;
    private final boolean myDefinesModule;

    AmdLoaderCall(@Nullable JSCallExpression call) {
      myCall = call;
      // A null call, as from a pointer whose element is gone, leaves every part null, so isValid()
      // is false.
      AmdLoaderCallParametersChecker checker = call != null ? new AmdLoaderCallParametersChecker(call.getArguments()) : null;
      myModulesArray = checker != null ? checker.getArray() : null;
      myCallBackExpression = checker != null ? checker.getCallback() : null;
      // Only an unqualified define counts.
      myDefinesModule = call != null && isCallTo(call, "define");
    }

    /**
     * Whether the call and its parts still exist; a call rebuilt from pointers after edits may not.
     */
    public boolean isValid() {
      // A callback is required, so an array-only define is never valid.
      return myCall != null && myCall.isValid() && myCallBackExpression != null && myCallBackExpression.isValid() &&
             (myModulesArray == null || myModulesArray.isValid());
    }

    /**
     * Whether this is a define call, which declares a module, and not a require call.
     */
    public boolean isDefinesModule() {
      return myDefinesModule;
    }

    @Nullable
    public JSArrayLiteralExpression getModulesArray() {
      return myModulesArray;
    }

    public JSFunctionExpression getCallBackExpression() {
      return myCallBackExpression;
    }

    /**
     * The local require of the sugared form, {@code define(function (require) {...})}: the first
     * callback parameter when there is no dependencies array.
     */
    @Nullable
    public JSParameter getRequireSugaredParameter() {
      // With a dependencies array, the callback parameters are the modules themselves, not a local
      // require.
      if (myModulesArray != null || myCallBackExpression == null) return null;
      JSParameter[] parameters = myCallBackExpression.getParameterVariables();
      return parameters.length > 0 ? parameters[0] : null;
    }

    @NotNull
    public AmdLoaderCallOnPointers wrapInPointers() {
      // Precondition: the call is not null. Wrapping a call rebuilt from a dead pointer fails
      // here.
      assert myCall != null;
      return new AmdLoaderCallOnPointers(SmartPointerManager.getInstance(myCall.getProject()).createSmartPsiElementPointer(myCall));
    }
  }

  /**
   * A loader call kept across edits, for quick fixes that run later.
   */
  public static final class AmdLoaderCallOnPointers {
    @NotNull private final SmartPsiElementPointer<JSCallExpression> myCall;

    AmdLoaderCallOnPointers(@NotNull SmartPsiElementPointer<JSCallExpression> call) {
      myCall = call;
    }

    @NotNull
    public AmdLoaderCall toCall() {
      return new AmdLoaderCall(myCall.getElement());
    }
  }

  /**
   * The nearest define or require call whose callback contains the element.
   */
  @Nullable
  public static AmdLoaderCallOnPointers getCachedWrappingAmdDefinition(@NotNull PsiElement element) {
    // The search is strict, so an element that is itself a function starts from its enclosing
    // function.
    JSFunctionExpression function = PsiTreeUtil.getParentOfType(element, JSFunctionExpression.class);
    while (function != null) {
      JSFunctionExpression current = function;
      // The result is cached per function and dropped on any PSI change. Pointers are cached
      // rather than PSI elements.
      AmdLoaderCallOnPointers result = CachedValuesManager.getCachedValue(current, () -> {
        JSCallExpression call = getLoaderCallForCallback(current);
        AmdLoaderCallOnPointers pointers = call != null ? new AmdLoaderCall(call).wrapInPointers() : null;
        return CachedValueProvider.Result.create(pointers, PsiModificationTracker.MODIFICATION_COUNT);
      });
      // Null means this function is not a loader callback, so the search moves to the next
      // enclosing function.
      if (result != null) return result;
      function = PsiTreeUtil.getParentOfType(function, JSFunctionExpression.class);
    }
    return null;
  }

  /**
   * Whether the element is what an AMD module exports: returned from the factory of a define
   * call, directly or by name. The second value is the explicit module id, if the call has one.
   */
  @NotNull
  public static Pair<Boolean, String> isFromAmdModuleReturn(@NotNull PsiElement element) {
    // The search is not strict here, so the element may itself be the factory.
    for (JSFunctionExpression function = PsiTreeUtil.getParentOfType(element, JSFunctionExpression.class, false);
         function != null;
         function = PsiTreeUtil.getParentOfType(function, JSFunctionExpression.class)) {
      JSCallExpression call = getLoaderCallForCallback(function);
      // Functions that are not define factories are skipped, moving outward.
      if (call == null || !isCallTo(call, "define")) continue;
      for (JSReturnStatement returnStatement : PsiTreeUtil.findChildrenOfType(function, JSReturnStatement.class)) {
        // Only the function's own returns count, not those of functions nested in it.
        if (PsiTreeUtil.getParentOfType(returnStatement, JSFunctionExpression.class) != function) continue;
        JSExpression returned = returnStatement.getExpression();
        if (returned == null) continue;
        if (returned == element ||
            returned instanceof JSReferenceExpression && ((JSReferenceExpression)returned).isReferenceTo(element)) {
          return Pair.create(true, JSAmdPsiUtil.getExplicitModuleName(call));
        }
      }
      // The innermost define factory decides. Outer define calls are never checked.
      return Pair.create(false, null);
    }
    return Pair.create(false, null);
  }

  /**
   * The module name of the element's file through a path alias of require.config, such as
   * "lib/foo" for the file "vendor/foo/index.js" when "lib" maps to "vendor/foo/.."; null when no
   * alias covers the file.
   */
  @Nullable
  public static String correctPathWithAliases(@NotNull PsiElement element) {
    PsiFile psiFile = element.getContainingFile();
    VirtualFile file = psiFile != null ? psiFile.getOriginalFile().getVirtualFile() : null;
    if (file == null) return null;
    // The path keeps its directories but loses its extension, so it can be compared with alias
    // targets.
    String filePath = FileUtil.getNameWithoutExtension(file.getPath());
    String best = null;
    int bestLength = -1;
    for (Map.Entry<VirtualFile, Map<String, String>> config : getConfigs(element).entrySet()) {
      VirtualFile base = getBaseUrl(config.getKey(), config.getValue());
      if (base == null) continue;
      for (Map.Entry<String, String> alias : config.getValue().entrySet()) {
        // The empty key holds the base URL, not an alias.
        if (alias.getKey().isEmpty()) continue;
        // The trailing slash is trimmed so the prefix test below works, and ".." segments are
        // folded. Example: base "/p/js", alias "lib" → "vendor/lib/", file
        // "/p/js/vendor/lib/util/a.js" gives target "/p/js/vendor/lib", rest "/util/a" and the
        // name "lib/util/a".
        String target = FileUtil.toCanonicalPath(base.getPath() + "/" + StringUtil.trimEnd(alias.getValue(), "/"));
        String rest;
        if (filePath.equals(target)) {
          rest = "";
        }
        else if (filePath.startsWith(target + "/")) {
          rest = filePath.substring(target.length());
        }
        else {
          continue;
        }
        // The longest target wins across all configs; on a tie the first one found is kept.
        if (target.length() > bestLength) {
          best = alias.getKey() + rest;
          bestLength = target.length();
        }
      }
    }
    return best;
  }

  /**
   * The directories module names start from: the base URLs the require.config calls of the project
   * declare, or the directories of those configs.
   */
  @NotNull
  public static Collection<PsiDirectory> getBaseDirectories(@NotNull PsiElement element) {
    PsiManager manager = element.getManager();
    Set<PsiDirectory> result = new LinkedHashSet<>();
    for (Map.Entry<VirtualFile, Map<String, String>> config : getConfigs(element).entrySet()) {
      VirtualFile base = getBaseUrl(config.getKey(), config.getValue());
      PsiDirectory directory = base != null ? manager.findDirectory(base) : null;
      // A set is used, so configs sharing a base directory give it once, in index order.
      if (directory != null) result.add(directory);
    }
    return result;
  }

  /**
   * Compares how close two files are to the context file, by the depth of the directory they share
   * with it: negative when the first is closer, positive when the second is.
   */
  public static int compareClosenessesToContext(@NotNull VirtualFile first, @NotNull VirtualFile second, @Nullable VirtualFile context) {
    // Without a context file, every file is equally close.
    if (context == null) return 0;
    // The arguments are swapped, so a deeper shared directory for the first file gives a negative
    // result.
    return Integer.compare(getCommonDepth(second, context), getCommonDepth(first, context));
  }

  private static int getCommonDepth(@NotNull VirtualFile file, @NotNull VirtualFile context) {
    // Files with no common ancestor give a null ancestor and a depth of 0.
    VirtualFile ancestor = VfsUtilCore.getCommonAncestor(file, context);
    int depth = 0;
    // The ancestor itself and every parent up to the root are counted. For example, a shared
    // "/a/b" counts "b", "a" and "/", giving 3.
    for (VirtualFile current = ancestor; current != null; current = current.getParent()) {
      depth++;
    }
    return depth;
  }

  @Nullable
  private static JSCallExpression getLoaderCallForCallback(@NotNull JSFunctionExpression function) {
    // The callback must be a direct argument of the call.
    PsiElement argumentList = function.getParent();
    PsiElement call = argumentList != null ? argumentList.getParent() : null;
    if (!(call instanceof JSCallExpression)) return null;
    JSCallExpression callExpression = (JSCallExpression)call;
    if (!isCallTo(callExpression, "define") && !isCallTo(callExpression, "require") && !isCallTo(callExpression, "requirejs")) {
      return null;
    }
    AmdLoaderCallParametersChecker checker = new AmdLoaderCallParametersChecker(callExpression.getArguments());
    // The function must be the factory of a correct call. A function given in any other argument
    // position does not count.
    return checker.isCorrect() && checker.getCallback() == function ? callExpression : null;
  }

  private static boolean isCallTo(@NotNull JSCallExpression call, @NotNull String name) {
    JSExpression methodExpression = call.getMethodExpression();
    // Qualified calls such as obj.define(...) never match.
    return methodExpression instanceof JSReferenceExpression &&
           ((JSReferenceExpression)methodExpression).getQualifier() == null &&
           name.equals(((JSReferenceExpression)methodExpression).getReferenceName());
  }

  /**
   * The require.config calls in the resolve scope of the element: per config file, its path aliases,
   * with the base URL under the empty key.
   */
  @NotNull
  private static Map<VirtualFile, Map<String, String>> getConfigs(@NotNull PsiElement element) {
    Map<VirtualFile, Map<String, String>> result = new LinkedHashMap<>();
    List<JSImplicitElementProvider> providers = new ArrayList<>();
    // Every config call is indexed under the same key, so this collects them all in the scope.
    StubIndex.getInstance().processElements(JSAmdRequirePathIndex.KEY, JSAmdIndexingHandler.ALIASES_NAME, element.getProject(),
                                            JSResolveUtil.getResolveScope(element), JSImplicitElementProvider.class,
                                            new CommonProcessors.CollectProcessor<>(providers));
    for (JSImplicitElementProvider provider : providers) {
      JSElementIndexingData data = provider.getIndexingData();
      Collection<JSImplicitElement> implicitElements = data != null ? data.getImplicitElements() : null;
      if (implicitElements == null) continue;
      for (JSImplicitElement implicitElement : implicitElements) {
        // A provider may hold other implicit elements, so only the aliases element is read.
        if (JSAmdIndexingHandler.ALIASES_NAME.equals(implicitElement.getName()) &&
            JSAmdIndexingHandler.ALIASES_USER_STRING.equals(implicitElement.getUserString())) {
          PsiFile file = provider.getContainingFile();
          // Files without a virtual file are skipped.
          VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
          if (virtualFile != null) {
            // With several config calls in one file, the last one processed replaces the earlier
            // ones.
            result.put(virtualFile, JSAmdIndexingHandler.deserializeMap(implicitElement.getTypeString()));
          }
        }
      }
    }
    return result;
  }

  @Nullable
  private static VirtualFile getBaseUrl(@NotNull VirtualFile configFile, @NotNull Map<String, String> config) {
    // The base URL is resolved against the directory of the config file.
    VirtualFile directory = configFile.getParent();
    if (directory == null) return null;
    String baseUrl = config.get(JSAmdIndexingHandler.BASE_URL_KEY);
    // With no baseUrl, the config file's own directory is the base.
    if (StringUtil.isEmpty(baseUrl)) return directory;
    // The result is null when the base URL names no existing file.
    return directory.findFileByRelativePath(StringUtil.trimEnd(baseUrl, "/"));
  }
}
