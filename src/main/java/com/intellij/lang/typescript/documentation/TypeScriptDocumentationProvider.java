/*
 * Adapts the JavaScript documentation provider to TypeScript by wiring in the TypeScript
 * quick-navigate builder and by gating JSDoc type output on the TypeScript code style flag
 * JSDOC_INCLUDE_TYPES. When that flag is off, generated docs and return types are suppressed, and
 * parameter docs fall back to the base behaviour. External documentation lookup is disabled.
 */
package com.intellij.lang.typescript.documentation;

import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.documentation.JavaScriptDocumentationProvider;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptDocumentationProvider extends JavaScriptDocumentationProvider {

  public TypeScriptDocumentationProvider() {
    // Quick-navigate popups are built by the TypeScript builder, which can ask the TypeScript
    // language service for its text.
    super(new TypeScriptQuickNavigateBuilder());
  }

  @Override
  protected void appendParameterDoc(@NotNull StringBuilder builder, @NotNull JSParameter parameter) {
    final TypeScriptCodeStyleSettings settings = TypeScriptCodeStyleSettings.getTypeScriptSettings(parameter);

    // Type lookup is skipped in dumb mode (while indexes are being built); the base class then
    // writes the parameter.
    if (!DumbService.isDumb(parameter.getProject())) {
      JSType type = JSShowTypeInfoAction.getTypeForDocumentation(parameter);
      // An unknown or any type adds nothing useful, so such parameters also fall through to the
      // base class.
      if (type != null && !(type instanceof JSAnyType)) {
        if (settings.JSDOC_INCLUDE_TYPES) {
          builder.append("* ");
          builder.append("@param ");
          // For a parameter typed string this yields "* @param {string} name", and the base class
          // is not consulted.
          builder.append("{").append(getTypeTextForGenerateDoc(type)).append("} ");
          builder.append(parameter.getName());
          return;
        }
      }
    }

    super.appendParameterDoc(builder, parameter);
  }

  @Override
  @Nullable
  protected JSType getFunctionReturnTypeForInfoDoc(@NotNull JSFunction function) {
    // With types excluded from JSDoc, no return type is reported at all, even for annotated
    // functions.
    if (!TypeScriptCodeStyleSettings.getTypeScriptSettings(function).JSDOC_INCLUDE_TYPES) {
      return null;
    }
    // An explicit return type annotation takes precedence over whatever the base class would
    // infer.
    if (function instanceof TypeScriptFunction && ((TypeScriptFunction)function).getReturnTypeElement() != null) {
      return function.getReturnType();
    }
    return super.getFunctionReturnTypeForInfoDoc(function);
  }

  @NotNull
  @Override
  protected String getTypeTextForGenerateDoc(@NotNull JSType rawType) {
    // Each composite part is optimized before formatting, so that union or intersection members
    // are reduced before the type text is produced.
    rawType = JSTypeUtils.applyCompositeMapping(rawType, type -> JSCompositeTypeImpl.optimizeTypeIfComposite(type));
    return super.getTypeTextForGenerateDoc(rawType);
  }

  @Override
  @Nullable
  protected String doGenerateDoc(@Nullable JSExpression expression) {
    if (expression == null) {return null;}
    TypeScriptCodeStyleSettings settings = TypeScriptCodeStyleSettings.getTypeScriptSettings(expression);

    // Doc generation depends entirely on the flag; when it is off the caller gets null instead of
    // a stub.
    if (!settings.JSDOC_INCLUDE_TYPES) {
      return null;
    }

    return super.doGenerateDoc(expression);
  }

  @Override
  public String fetchExternalDocumentation(Project project, PsiElement element, List<String> docUrls) {
    // External documentation URLs are never fetched for TypeScript elements.
    return null;
  }
}
