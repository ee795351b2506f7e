package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.actionscript.psi.ActionScriptUseScopeProvider;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackage;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptClassBase;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUseScopeProvider {
  private JSUseScopeProvider() {
  }

  /**
   * Returns the first context ancestor that is a JSExecutionScope (function/with statement/block (ES6)),
   * a package or an ActionScript class.
   * Returns null if that ancestor is a global scope element.
   * See {@link #getLexicalScopeOrFile} for the variant which returns the global scope element instead.
   *
   * @param context the context to determine the lexical scope for
   * @return the lexical scope of the passed context, or null for the global scope
   */
  @Nullable
  public static PsiElement getLexicalScope(@NotNull final PsiElement context) {
    return getLexicalScope(context, false, true);
  }

  /**
   * Same as {@link #getLexicalScope} but for the global scope returns the global scope element
   * (e.g. the containing file) instead of null.
   *
   * @return the lexical scope element of {@code element}
   */
  @Nullable
  public static PsiElement getLexicalScopeOrFile(@NotNull PsiElement element) {
    return getLexicalScope(element, false, false);
  }

  /**
   * Returns the nearest meaningful scope for {@code context}
   *
   * @param context                  the context
   * @param returnPropertyHolder     if <b>true</b> an object literal or class element also stops the search
   * @param returnGlobalScopeElement if <b>true</b> null is returned when the found scope is a <i>global</i> scope element
   * @return lexical scope for {@code context}
   */
  @Nullable
  private static PsiElement getLexicalScope(@NotNull final PsiElement context, boolean returnPropertyHolder, boolean returnGlobalScopeElement) {
    // Starts from the context, not the element itself, so an element that is a scope never returns
    // itself.
    PsiElement current = context.getContext();
    while (true) {
      // A null context ends the walk; the global check then maps null to null.
      if ((current == null) ||
          (current instanceof JSExecutionScope) ||
          (current instanceof JSPackage) ||
          (current instanceof JSPackageStatement) ||
          (current instanceof ActionScriptClassBase) ||
          (returnPropertyHolder &&
           (((current instanceof JSObjectLiteralExpression)) ||
            (current instanceof JSClass)
           )
          )
        ) {
        break;
      }
      current = current.getContext();
    }
    // Only the public variant asks for null on global scope; the use-scope code keeps the file so
    // it can inspect its module status.
    return returnGlobalScopeElement && isGlobalLexicalScopeElement(current) ? null : current;
  }

  /**
   * A plain script file or non-module embedded content is global; CommonJS modules and
   * ActionScript files are treated as real scopes.
   */
  private static boolean isGlobalLexicalScopeElement(@Nullable PsiElement result) {
    return result == null || (result instanceof JSEmbeddedContent && !ES6PsiUtil.isEmbeddedModule(result)) ||
           result instanceof JSFile && !((JSFile)result).isCommonJSModule() && !DialectDetector.isActionScript(result);
  }


  /**
   * Returns the UseScope-providing PSI element for the element passed as an argument.
   * If the element has its explicit scope (a parameter -> containing function,
   * a local var -> showing the lexical scope) returns that scope.  Otherwise,
   * returns null.  The caller should take the default use scope in this case.
   *
   * @param element the element to determine the use scope element for
   * @return the element to be used for getting its usescope, or null if no containing element required
   */
  @Nullable
  public static PsiElement getUseScopeElement(@Nullable final JSNamedElement element) {
    if (!(element instanceof JSAttributeListOwner)) {
      return null;
    }
    // Exported names can be used from other files, so the default use scope applies.
    if ((element.getContext() instanceof JSExportAssignment) || isExportedAsPartOfParentExport(element)) {
      return null;
    }
    if (element instanceof JSParameter) {
      // A TypeScript constructor field parameter is a class member; unless private it is visible
      // beyond the constructor.
      if (TypeScriptPsiUtil.isFieldParameter((JSParameter)element)) {
        final JSAttributeList attributeList = ((JSParameter)element).getAttributeList();
        if (attributeList != null && attributeList.getAccessType() != JSAttributeList.AccessType.PRIVATE) {
          return null;
        }
        final JSFunction constructorFunction = PsiTreeUtil.getContextOfType(element, JSFunction.class);
        if (constructorFunction != null) {
          // A private field parameter is scoped to the class or object literal holding the
          // constructor, not to the constructor alone.
          return getLexicalScope(constructorFunction, true, false);
        }
      }
      return JSParameterImpl.getOwner((JSParameterListElement) element);
    }

    if (element instanceof JSVariable) {
      // Implicit variables are scoped directly to their context element.
      if (element instanceof ImplicitJSVariableImpl) return element.getContext();

      // let/const-style variables use their own declaration scope rather than the nearest
      // function.
      if (((JSVariable)element).hasBlockScope()) {
        return ((JSVariable)element).getDeclarationScope();
      }
    }

    // Property holders stop the search so members of a class or object literal resolve to that
    // holder.
    final PsiElement commonScope = getLexicalScope(element, true, false);
    if (commonScope == null
        || commonScope instanceof JSPackageStatement
        || commonScope instanceof JSPackage
        || commonScope instanceof JSObjectLiteralExpression
      ) {
      // Object literal properties and package-level names can be reached from outside, so no local
      // scope is given.
      return null;
    }
    // Functions and blocks are local scopes; only class, file, module and embedded holders need
    // the access checks below.
    if (!(commonScope instanceof JSClass || commonScope instanceof JSFile
          || commonScope instanceof TypeScriptModule
          || commonScope instanceof JSEmbeddedContent
    )) {
      return commonScope;
    }

    final JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
    if (commonScope instanceof JSFile) {
      if (((JSFile)commonScope).isCommonJSModule()) {
        // In a module anything that is neither explicitly public nor exported stays in the file.
        if (attributeList != null && attributeList.getExplicitAccessType() != JSAttributeList.AccessType.PUBLIC &&
            !ES6ImportHandler.isExportedWithNameOrDefaultOrAssignment(element)) {
          return commonScope;
        }
      }
      else if (commonScope.getLanguage() != JavaScriptSupportLoader.ECMA_SCRIPT_L4 &&
               InjectedLanguageManager.getInstance(element.getProject()).isInjectedFragment((PsiFile)commonScope)) {
        return commonScope;
      }

      // A non-ActionScript file that is not strictly a module, or that exports the name, exposes
      // it globally.
      if (!(DialectDetector.isActionScript(commonScope)) && (!((JSFile)commonScope).getModuleStatus().isStrictlyModule() ||
                                                             ES6ImportHandler.isExportedWithNameOrDefaultOrAssignment(element))) {
        return null;
      }
    }
    if (isGlobalLexicalScopeElement(commonScope)) return null;
    // Without an attribute list there is no access modifier to narrow the scope.
    if (attributeList == null) return null;
    // Ambient TypeScript declarations describe outside code and must keep the default scope.
    if (DialectDetector.isTypeScript(element) && TypeScriptPsiUtil.isAmbientDeclaration(element)) return null;
    if ((commonScope instanceof TypeScriptModule)) {
      if (ES6ImportHandler.isExportedWithNameOrDefault(element)) return null;
    }

    if (attributeList.getAccessType() == JSAttributeList.AccessType.PRIVATE) return commonScope;

    // An ActionScript package-local name declared straight in a top-level file is limited to that
    // file.
    if (DialectDetector.isActionScript(commonScope) && attributeList.getAccessType() == JSAttributeList.AccessType.PACKAGE_LOCAL) {
      final PsiElement holder = element.getContext();
      if (holder instanceof JSFile && holder.getContext() == null) return commonScope;
    }
    return null;
  }

  private static boolean isExportedAsPartOfParentExport(@NotNull PsiElement element) {
    PsiElement current = element;
    // Walks outward until an export, a private owner or a file boundary decides the answer.
    while (current != null) {
      if (current instanceof JSFile || current instanceof JSEmbeddedContent) break;
      if (current instanceof JSAttributeListOwner) {
        final JSAttributeList al = ((JSAttributeListOwner) current).getAttributeList();
        // A private owner anywhere on the path means the element is not exported with its parent.
        if (al != null && al.getAccessType() == JSAttributeList.AccessType.PRIVATE) return false;
      }
      if (isDirectlyExported(current)) return true;

      // the element itself if it is a property, object literals and non-function properties are walked through
      if ((element.equals(current) && current instanceof JSProperty) ||
          current instanceof JSObjectLiteralExpression ||
          (current instanceof JSProperty && !(current instanceof JSFunctionProperty))) {
        current = current.getContext();
        continue;
      }
      return false;
    }
    return false;
  }

  private static boolean isDirectlyExported(@Nullable PsiElement current) {
    return (current instanceof JSElementBase && (((JSElementBase)current).isExportedWithDefault() || ((JSElementBase)current).isExported())) ||
           isExportStatementSyntaxElement(current)
      ;
  }

  private static boolean isExportStatementSyntaxElement(@Nullable PsiElement current) {
    return current instanceof ES6ExportDefaultAssignment ||
           current instanceof ES6ExportDeclaration ||
           current instanceof ES6ExportedDefaultBinding;
  }

  /**
   * Find the search scope to be used for all searches of local elements (finding usages etc).
   * <p/>
   * Local elements are different than public/protected members and classes and include:
   * all function parameters, local variables, function definitions and classes defined within another function,
   * all variables defined in with statements.
   *
   * @param element                          the element to find the use scope for
   */
  @NotNull
  public static <T extends JSStubElementImpl<?> & JSNamedElement>  SearchScope findUseScope(@NotNull final T element) {
    // ActionScript uses its own rules, so none of the logic below applies to it.
    if (DialectDetector.isActionScript(element)) {
      return ActionScriptUseScopeProvider.findUseScope(element);
    }

    PsiElement scope = getUseScopeElement(element);

    PsiElement scopeElement = scope;
    if (scope instanceof JSFile) {
      // A file tied to an XML class reference is swapped for that reference, and the search covers
      // the file containing it.
      final PsiElement xmlFromContext = JSResolveUtil.getClassReferenceForXmlFromContext(scope);
      if (xmlFromContext != scope) {
        scope = xmlFromContext;
        scopeElement = scope.getContainingFile();
      }
    }
    if (scope != null) {
      // Embedded content is widened to the whole containing file so usages elsewhere in the host
      // file are found.
      if (scope instanceof JSEmbeddedContent) {
        return new LocalSearchScope(scopeElement.getContainingFile());
      } else {
        return new LocalSearchScope(scopeElement);
      }
    }
    // No narrowing element means the element keeps the scope it reports by default.
    return element.getDefaultUseScope();
  }
}
