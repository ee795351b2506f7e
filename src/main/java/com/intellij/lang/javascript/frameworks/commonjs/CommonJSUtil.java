/*
 * Static helpers for CommonJS modules in JavaScript PSI: recognizing bare require calls and
 * extracting or resolving their module path, detecting a file that only re-exports another module
 * through module.exports, building "module:"-prefixed module names, and finding module files named
 * by JSDoc module types or by the JSDoc module stub index. getRequireCallModulePath asserts that
 * the call is a require call, so getTypeIfRequireCall checks isRequireCall before using it.
 * Resolution goes through JSFileReferencesUtil and StubIndex within the context element's resolve
 * scope.
 */
package com.intellij.lang.javascript.frameworks.commonjs;

import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSDocModulesIndex;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonJSUtil {

  /**
   * Name parts matched in order by isModuleExportsDefinition, so only the exact chain
   * module.exports is accepted.
   */
  private static final String[] MODULE_EXPORTS = new String[] { "module", "exports" };

  /**
   * True only for an unqualified call to require with exactly one argument: require('a')
   * qualifies, while x.require('a') or require('a', 'b') do not, and a callee that is not a
   * reference expression fails at the cast.
   */
  public static boolean calculateIsRequireCall(@NotNull JSCallExpression callExpression) {
    JSReferenceExpression methodExpression = ObjectUtils.tryCast(callExpression.getMethodExpression(), JSReferenceExpression.class);
    return methodExpression != null &&
           callExpression.getArguments().length == 1 &&
           methodExpression.getQualifier() == null &&
           "require".equals(methodExpression.getReferenceName());
  }

  public static @Nullable String getRequireCallModulePath(@NotNull JSCallExpression call) {
    // Both assertions are preconditions: callers must have confirmed a one-argument require call
    // first.
    assert call.isRequireCall();
    JSExpression[] arguments = call.getArguments();
    assert arguments.length == 1;
    JSExpression argument = arguments[0];
    // Only a quoted literal yields a path, with its quotes stripped, so require('./lib') gives
    // ./lib; a variable, concatenation or other expression gives null.
    if (argument instanceof JSLiteralExpression && ((JSLiteralExpression)argument).isQuotedLiteral()) {
      return StringUtil.unquoteString(argument.getText());
    }
    return null;
  }

  /**
   * Returns the module path when the file is a single top-level assignment to module.exports whose
   * exports alias is a require-call type, for example module.exports = require('./impl') gives
   * ./impl; every other shape gives null.
   */
  public static @Nullable String getCommonJSReExport(PsiFile mainModule) {
    if (!(mainModule instanceof JSFileImpl)) {
      return null;
    }
    JSAssignmentExpression candidate = null;

    // With a stub available the stub tree is read instead of the AST, and exactly one assignment
    // stub child is required; without one the file must hold exactly one expression statement, and
    // it must be an assignment.
    StubElement stub = ((JSFileImpl)mainModule).getStub();
    if (stub != null) {
      PsiElement[] assignments = stub.getChildrenByType(JSStubElementTypes.ASSIGNMENT_EXPRESSION, PsiElement.ARRAY_FACTORY);
      if (assignments.length == 1 && assignments[0] instanceof JSAssignmentExpression) {
        candidate = (JSAssignmentExpression)assignments[0];
      }
    }
    else {
      JSExpressionStatement[] exprStatements =
        ((JSFileImpl)mainModule).findChildrenByClass(JSExpressionStatement.class);

      if (exprStatements.length == 1) {
        JSExpression expression = exprStatements[0].getExpression();
        if (expression instanceof JSAssignmentExpression) {
          candidate = (JSAssignmentExpression)expression;
        }
      }
    }

    if (candidate == null) {
      return null;
    }

    JSDefinitionExpression definitionExpression = candidate.getDefinitionExpression();
    if (definitionExpression != null && "module.exports".equals(definitionExpression.getQualifiedName())) {
      // The path comes from the file's exports alias type, not from the assignment's right side;
      // only a JSRequireCallExpressionType yields a result.
      JSType exportsType = ((JSFileImpl)mainModule).getExportsInnerAlias();
      if (!(exportsType instanceof JSRequireCallExpressionType)) {
        return null;
      }
      return ((JSRequireCallExpressionType)exportsType).getReferencedModule();
    }

    return null;
  }

  /**
   * Produces the prefixed form that the "module:" check in resolveJSDocCommentModules looks for.
   */
  public static @NotNull String unifyModuleName(@NotNull String text) {
    return "module:" + unifyModuleNameShortened(text);
  }

  public static @NotNull String unifyModuleNameShortened(@NotNull String text) {
    return JSStringUtil.wrapQualifiedNameComponent(JSStringUtil.unquoteAndUnescapeStringLiteralValue(text));
  }

  public static @NotNull Collection<PsiElement> resolveJSDocCommentModules(@NotNull JSType type, @Nullable PsiElement context) {
    // Falls back to the type's source element; when neither is available the result is empty.
    if (context == null) context = type.getSource().getSourceElement();
    if (context == null) return ContainerUtil.emptyList();
    if (type instanceof JSTypeImpl && type.isJavaScript()) {
      String typeText = type.getTypeText();
      // Only a JavaScript JSTypeImpl whose text begins with "module:" or a TypeScript import( type
      // returns its stored declarations.
      if (typeText.startsWith("module:") || typeText.startsWith("import(" /* TS import-type */)) {
        return ((JSTypeImpl)type).getDeclarations();
      }
    }
    return ContainerUtil.emptyList();
  }

  public static @NotNull Collection<PsiElement> resolveJSDocCommentModules(@NotNull PsiElement context,
                                                                           @NotNull String moduleNameWithoutPrefix) {
    // Collects the containing file of each JSDoc comment indexed under the unprefixed name within
    // the context's resolve scope; the set keeps a file once even when several of its comments
    // match, and the processor returns true so every match is visited.
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(context);
    final Collection<PsiElement> files = new SmartHashSet<>();
    StubIndex.getInstance().processElements(
      JSDocModulesIndex.KEY, moduleNameWithoutPrefix, context.getProject(), scope, JSDocComment.class, given -> {
        files.add(given.getContainingFile());
        return true;
      });
    return files;
  }

  public static Collection<JSFile> resolveReferencedElements(@NotNull PsiElement context, @NotNull String path) {
    // Resolves the path relative to the context's file and keeps only results that are JSFile
    // instances.
    return JSFileReferencesUtil.resolveModuleReference(context.getContainingFile(), path).stream()
      .filter(el -> el instanceof JSFile).map(el -> (JSFile)el)
      .collect(Collectors.toList());
  }

  public static boolean isExportNamespace(@Nullable JSNamespace namespace) {
    return namespace != null && isExportNamespace(namespace.getQualifiedName());
  }

  /**
   * Accepts a bare exports or module.exports with nothing above module; a.module.exports and
   * module.foo.exports both fail.
   */
  public static boolean isExportNamespace(@Nullable JSQualifiedName qName) {
    return qName != null && "exports".equals(qName.getName()) &&
           (qName.getParent() == null || "module".equals(qName.getParent().getName()) && qName.getParent().getParent() == null);
  }

  public static boolean isModuleExportsDefinition(@Nullable PsiElement element) {
    // Matches a definition whose expression is exactly the reference module.exports.
    return element instanceof JSDefinitionExpression &&
           JSSymbolUtil.isAccurateReferenceExpressionName(((JSDefinitionExpression)element).getExpression(), MODULE_EXPORTS);
  }


  public static @NotNull Collection<@NotNull PsiElement> findReferencedModulesIfRequireCall(@NotNull JSCallExpression callExpression) {
    if (!callExpression.isRequireCall()) return ContainerUtil.emptyList();
    JSExpression[] arguments = callExpression.getArguments();
    // Unlike getRequireCallModulePath, any literal first argument is passed on for resolution,
    // quoted or not.
    if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
      return JSFileReferencesUtil.resolveModuleReferences(arguments[0]);
    }
    return ContainerUtil.emptyList();
  }

  public static @Nullable PsiElement findReferencedModuleIfRequireCall(@NotNull JSCallExpression callExpression) {
    // First resolved element, or null when the call is not a require call or nothing resolves.
    return ContainerUtil.getFirstItem(findReferencedModulesIfRequireCall(callExpression));
  }

  public static @Nullable JSRequireCallExpressionType getTypeIfRequireCall(@NotNull JSCallExpression requireCall) {
    // Checked first because getRequireCallModulePath asserts it; a non-literal argument then gives
    // null instead of a type.
    if (!requireCall.isRequireCall()) return null;
    String path = getRequireCallModulePath(requireCall);
    return path != null ? new JSRequireCallExpressionType(path, JSTypeSourceFactory.createTypeSource(requireCall, true)) : null;
  }
}
