/*
 * Recognizes AMD define/require calls in the PSI and stub trees, and pulls out their parts: the
 * module function, the explicit name literal and the dependency array. isDefineCall accepts a call
 * only when getModuleInitializer finds a function in one of the supported argument layouts, and
 * getRequireArguments and getNamespaceForAmdModuleElements build on that check.
 * findReferencedModule goes from a require-style parameter to the target file, then reads the
 * "def" user string stored in each call's indexing data to choose what the module exports. The
 * static block registers that user string key when the class is loaded.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.impl.JSArgumentListImpl;
import com.intellij.lang.javascript.psi.impl.JSCallExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAmdPsiUtil {
  /**
   * Token set used when searching a module file for call expressions.
   */
  private static final TokenSet CALL_EXPRESSION_TOKEN_SET = TokenSet.create(JSStubElementTypes.CALL_EXPRESSION);

  /**
   * Stop set covering every source element except expression statements, so the search enters
   * statements like `define(...);` but does not descend into other declarations or statements.
   */
  private static final TokenSet STOP_AT_WHEN_SEARCHING_DEFINE_TOKEN_SET =
    TokenSet.andNot(JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS, TokenSet.create(JSElementTypes.EXPRESSION_STATEMENT));

  @Nullable
  public static PsiElement findReferencedModule(@NotNull final JSParameter amdModuleParameter) {
    // Gets the string literal that supplies this parameter's module, or null if the parameter is
    // not bound to such a literal.
    final JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(amdModuleParameter);
    if (amdModuleReference == null) {
      return null;
    }
    final PsiReference[] references = amdModuleReference.getReferences();
    if (references.length == 0) {
      return null;
    }
    // Of all the targets the references resolve to, only the highest-priority modules are kept,
    // and among those only JS files are searched.
    final Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(amdModuleParameter, references);
    for(PsiElement resolve: modules){
      if (!(resolve instanceof JSFile)) continue;
      // Collects the call expressions reachable through expression statements in the file, without
      // going past the stop set.
      final Collection<PsiElement> callExpressionStatements = JSStubBasedPsiTreeUtil.findDescendants(resolve, CALL_EXPRESSION_TOKEN_SET,
                                                                                                   STOP_AT_WHEN_SEARCHING_DEFINE_TOKEN_SET);
      for (PsiElement statement : callExpressionStatements) {
        assert statement instanceof JSCallExpression;
        final JSElementIndexingData indexingData = ((JSCallExpression)statement).getIndexingData();
        final Map<String,String> userStrings = indexingData != null ? indexingData.getUserStrings() : null;
        // A call that has no indexing data, or whose data lacks the "def" entry, is skipped.
        final String defineCallLocalAlias = userStrings != null ? userStrings.get(DEFINE_CALL_LOCAL_ALIAS_KEY) : null;
        if (defineCallLocalAlias != null) {
          // The search stops at function expressions, so only the outermost ones under the call
          // are counted; the call is accepted only when there is exactly one, the module factory.
          final Collection<PsiElement> descendants =
            JSStubBasedPsiTreeUtil.findDescendants(statement, JSElementTypes.FUNCTION_EXPRESSIONS, JSElementTypes.FUNCTION_EXPRESSIONS);
          if (descendants.size() != 1) {
            continue;
          }
          final PsiElement functionExpression = descendants.iterator().next();
          assert functionExpression instanceof JSFunctionExpression;
          // A non-empty alias is a name inside the factory that is resolved locally; otherwise the
          // result is the first function expression the factory returns, and if it returns none
          // the search goes on to the next call.
          if (!defineCallLocalAlias.isEmpty()) {
            return JSStubBasedPsiTreeUtil.resolveLocally(defineCallLocalAlias, functionExpression);
          }
          final Collection<JSFunctionExpression> expressions =
            JSStubBasedPsiTreeUtil.findReturnedExpressions((JSFunctionExpression)functionExpression, JSFunctionExpression.class);
          if (!expressions.isEmpty()) {
            return ContainerUtil.getFirstItem(expressions);
          }
        }
      }
    }
    return null;
  }

  public static boolean isDefineCall(@NotNull JSCallExpression node) {
    return isDefineCall(node.getNode());
  }

  public static boolean isDefineCall(@NotNull ASTNode callNode) {
    final ASTNode methodExpression = JSCallExpressionImpl.getMethodExpression(callNode);
    // Only a plain, unqualified reference counts as the callee, so `x.define(...)` is rejected.
    if (methodExpression != null && methodExpression.getElementType() == JSElementTypes.REFERENCE_EXPRESSION &&
        JSReferenceExpressionImpl.getQualifierNode(methodExpression) == null) {
      final String name = JSReferenceExpressionImpl.getReferenceName(methodExpression);
      // Both `define` and `require` are accepted, but only if the arguments also fit a layout that
      // getModuleInitializer recognizes.
      if ("define".equals(name) || "require".equals(name)) {
        return getModuleInitializer(callNode) != null;
      }
    }
    return false;
  }

  @Nullable
  public static JSExpression getModuleInitializer(@NotNull final JSCallExpression defineCall) {
    final ASTNode moduleInitializer = getModuleInitializer(defineCall.getNode());
    return moduleInitializer != null ? (JSExpression)moduleInitializer.getPsi() : null;
  }

  @Nullable
  private static ASTNode getModuleInitializer(@NotNull final ASTNode callExpressionNode) {
    final ASTNode argumentList = JSCallExpressionImpl.getArgumentList(callExpressionNode);
    if (argumentList == null) {
      return null;
    }
    final ASTNode[] arguments = JSArgumentListImpl.getArguments(argumentList);
    ASTNode candidate = null;
    // Accepted layouts: (fn), (["deps"], fn), ("name", fn) and ("name", ["deps"], fn). For
    // example, `define("a", ["b"], function(){})` picks the third argument.
    if (arguments.length == 1) {
      candidate = arguments[0];
    }
    else if (arguments.length == 2
             && (arguments[0].getElementType() == JSElementTypes.ARRAY_LITERAL_EXPRESSION || JSLiteralExpressionImpl.isQuotedLiteral(
      arguments[0]))) {
      candidate = arguments[1];
    }
    else if (arguments.length == 3 && JSLiteralExpressionImpl.isQuotedLiteral(arguments[0])
             && arguments[1].getElementType() == JSElementTypes.ARRAY_LITERAL_EXPRESSION) {
      candidate = arguments[2];
    }
    // The candidate must be a function expression; `define({...})` or `define("a", obj)` therefore
    // yields null.
    return candidate != null && JSElementTypes.FUNCTION_EXPRESSIONS.contains(candidate.getElementType()) ? candidate : null;
  }

  /**
   * Key of the indexing-data user string that holds the local alias used by findReferencedModule.
   */
  static final String DEFINE_CALL_LOCAL_ALIAS_KEY = "def";

  static {
    // Registers the key with the indexing data registry when this class is initialized.
    JSElementIndexingData.ourUserStringKeysRegisty.registerUserString(DEFINE_CALL_LOCAL_ALIAS_KEY);
  }

  static final String AMD_MODULE_NAME_MARK = "amd";

  @NotNull
  public static String unifyModuleName(@NotNull final JSLiteralExpression literalExpression) {
    String value = literalExpression.getSignificantValue();
    // When the literal has no significant value, its raw source text is normalized instead.
    if (value == null) {
      value = literalExpression.getText();
    }
    return CommonJSUtil.unifyModuleName(value);
  }

  @Nullable
  public static JSQualifiedName getNamespaceForAmdModuleElements(@NotNull final JSFunction initializer) {
    final Pair<JSLiteralExpression, JSArrayLiteralExpression> requireArguments = getRequireArguments(initializer);
    if (requireArguments != null) {
      // A module without a name literal gets the namespace "exports". The result is a single-part
      // qualified name with no qualifier.
      final String name = requireArguments.first != null ? unifyModuleName(requireArguments.first) : "exports";
      return JSQualifiedNameImpl.create(name, null);
    }
    return null;
  }

  @Nullable
  public static String getNamespaceFromExplicitModuleName(@NotNull final JSCallExpression defineCall) {
    final JSLiteralExpression explicitName = getExplicitModuleNameLiteral(defineCall);
    if (explicitName != null) {
      return unifyModuleName(explicitName);
    }
    return null;
  }
  @Nullable
  public static String getExplicitModuleName(@NotNull final JSCallExpression defineCall) {
    final String name = getNamespaceFromExplicitModuleName(defineCall);
    // Removes a leading "module:" from the normalized name, so a namespace of "module:x" gives
    // "x".
    return name != null ? StringUtil.trimStart(name, "module:") : null;
  }

  @Nullable
  private static JSLiteralExpression getExplicitModuleNameLiteral(@NotNull final JSCallExpression defineCall) {
    assert defineCall instanceof StubBasedPsiElementBase;
    final StubElement<?> stub = ((StubBasedPsiElementBase<?>)defineCall).getStub();
    JSLiteralExpression explicitName = null;
    // Without a stub the first argument is read from the AST; with a stub the first child stub is
    // used instead, so the name is read from stub data.
    if (stub == null) {
      final JSExpression[] arguments = defineCall.getArguments();
      if (arguments[0] instanceof JSLiteralExpression) {
        explicitName = (JSLiteralExpression)arguments[0];
      }
    }
    else {
      // Only a first child that is a literal counts as the name; a leading array literal gives no
      // name.
      final List<StubElement> stubs = stub.getChildrenStubs();
      if (stubs.size() > 0) {
        final StubElement firstChild = stubs.get(0);
        final PsiElement psi = firstChild.getPsi();
        if (psi instanceof JSLiteralExpression) {
          explicitName = (JSLiteralExpression)psi;
        }
      }
    }
    return explicitName;
  }

  @Nullable
  public static Pair<JSLiteralExpression, JSArrayLiteralExpression> getRequireArguments(@NotNull JSFunction function) {
    final PsiElement parent = function.getParent();
    final PsiElement grandParent = parent instanceof JSArgumentList ? parent.getParent() : null;
    if (grandParent instanceof JSCallExpression && JSAmdPsiUtil.isDefineCall((JSCallExpression)grandParent)) {
      JSLiteralExpression moduleName = null;
      JSArrayLiteralExpression deps = null;
      JSExpression[] arguments = ((JSCallExpression)grandParent).getArguments();
      // Result cases: `define(["a"], fn)` gives (null, array); `define("n", ["a"], fn)` gives
      // (literal, array); `define("n", fn)` gives (literal, null); `define(fn)` gives (null,
      // null).
      if (arguments[0] instanceof JSLiteralExpression) {
        moduleName = (JSLiteralExpression)arguments[0];
      }
      // The dependency array is taken from the first argument when there is no name, and from the
      // second when the first is a name literal.
      if (moduleName == null && arguments[0] instanceof JSArrayLiteralExpression) {
        deps = (JSArrayLiteralExpression)arguments[0];
      }
      else if (moduleName != null && arguments[1] instanceof JSArrayLiteralExpression) {
        deps = (JSArrayLiteralExpression)arguments[1];
      }
      return Pair.create(moduleName, deps);
    }
    return null;
  }

  public static boolean isWithinAmdModule(@NotNull final PsiElement element) {
    // Climbs through enclosing call expressions by context, not by parent, and returns true at the
    // first define call it reaches; if none encloses the element, the result is false.
    for (JSCallExpression callExpression = PsiTreeUtil.getContextOfType(element, JSCallExpression.class); callExpression != null; callExpression = PsiTreeUtil.getContextOfType(callExpression, JSCallExpression.class)) {
      if (callExpression.isDefineCall()) {
        return true;
      }
    }
    return false;
  }
}
