/*
 * The constructor does all analysis up front and keeps only strings, so applyFix just assembles
 * the declaration text and inserts it. getClassName turns the stored usage into the new type's
 * name for both getName and applyFix. buildParameters is static and shared:
 * ES6CreateConstructorFix uses it for its constructor parameters. Where the declaration goes
 * depends on the kind of usage: the imported module's file, or before an anchor in the usage's own
 * file.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.validation.fixes.BaseCreateFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a missing class or interface from its usage in ES6 or TypeScript code: before the
 * statement of the usage, or exported from the module an import names. A class gets a constructor
 * for the arguments it is created with, type parameters for the type arguments it is used with, and
 * implements the interface the usage expects.
 */
public class ES6CreateClassOrInterfaceFix implements LocalQuickFix {
  /**
   * The usage may be a reference expression, an import/export specifier or an imported binding;
   * getClassName reads a name from these three kinds only and gives null for anything else.
   */
  @NotNull private final SmartPsiElementPointer<PsiElement> myReference;
  private final boolean myIsInterface;
  @Nullable private final String myConstructorParameters;
  @Nullable private final String myTypeParameters;
  @Nullable private final String myImplementedInterface;

  public ES6CreateClassOrInterfaceFix(@NotNull PsiElement reference,
                                      boolean isInterface,
                                      @Nullable JSArgumentList arguments,
                                      @Nullable TypeScriptTypeArgumentList typeArguments,
                                      @Nullable JSType expectedType) {
    myReference = SmartPointerManager.getInstance(reference.getProject()).createSmartPsiElementPointer(reference);
    myIsInterface = isInterface;
    // Interfaces never get a constructor, so arguments are turned into parameters only for a
    // class.
    myConstructorParameters = arguments != null && !isInterface ? buildParameters(arguments.getArguments(), reference) : null;
    // Only the number of type arguments matters here; names are picked starting from an empty set
    // of existing names.
    myTypeParameters = typeArguments != null ? getTypeArgumentsString(typeArguments.getTypeArguments(), new HashSet<>()) : null;
    // Only a class can implement the expected interface; for an interface this stays null.
    myImplementedInterface = isInterface ? null : getInterfaceName(expectedType);
  }

  /**
   * Type parameters for the type arguments: "&lt;T, T1&gt;" for two arguments, with names that none
   * of the existing names take; null for no arguments.
   */
  @Nullable
  public static String getTypeArgumentsString(@NotNull JSTypeDeclaration[] typeArguments, @NotNull Set<String> existingNames) {
    // No type arguments means no angle brackets at all rather than "<>".
    if (typeArguments.length == 0) return null;
    final List<String> names = new ArrayList<>();
    final Set<String> taken = new HashSet<>(existingNames);
    int index = 0;
    for (int i = 0; i < typeArguments.length; i++) {
      String name;
      // The counter keeps rising across arguments and skips taken names: with existing names {"T",
      // "T2"}, the first argument tries T (taken) then gets T1, the second tries T2 (taken) then
      // gets T3, giving "<T1, T3>".
      do {
        name = index == 0 ? "T" : "T" + index;
        index++;
      }
      while (!taken.add(name));
      names.add(name);
    }
    return "<" + StringUtil.join(names, ", ") + ">";
  }

  /**
   * Parameters for the arguments: named after them, typed in TypeScript.
   */
  @NotNull
  public static String buildParameters(@NotNull JSExpression[] arguments, @NotNull PsiElement context) {
    final boolean typed = DialectDetector.isTypeScript(context);
    final Set<String> names = new HashSet<>();
    final List<String> parameters = new ArrayList<>();
    for (int i = 0; i < arguments.length; i++) {
      final JSExpression argument = arguments[i];
      // A plain reference argument lends its own name, so "new Foo(bar)" gives parameter bar; any
      // other expression gets a name suggested from it.
      String name = argument instanceof JSReferenceExpression ? ((JSReferenceExpression)argument).getReferenceName()
                                                               : JSNameSuggestionsUtil.generateVariableNameFromExpression(argument, context);
      // When no name comes out, the position is used instead, so the third argument becomes
      // param3.
      if (StringUtil.isEmpty(name)) name = "param" + (i + 1);
      // The names chosen so far are passed in and the new one recorded below, so each later
      // parameter is checked against all earlier ones.
      name = JSNameSuggestionsUtil.ensureUniqueVariableName(name, context, names, true);
      names.add(name);
      // Types are looked up only in TypeScript; an argument whose type does not resolve stays
      // untyped.
      final JSType type = typed ? JSResolveUtil.getExpressionJSType(argument) : null;
      parameters.add(type != null ? name + ": " + BaseCreateFix.getTypeText(type, context) : name);
    }
    return StringUtil.join(parameters, ", ");
  }

  @Nullable
  private static String getInterfaceName(@Nullable JSType expectedType) {
    // Only a resolvable type can lead to a declaration; its name is used only when that
    // declaration is a TypeScript interface.
    if (!(expectedType instanceof JSResolvableType)) return null;
    final TypeScriptInterface anInterface = ((JSResolvableType)expectedType).resolveType().getDeclarationOfType(TypeScriptInterface.class);
    return anInterface != null ? anInterface.getName() : null;
  }

  @NotNull
  @Override
  public String getName() {
    return (myIsInterface ? "Create interface '" : "Create class '") + getClassName(myReference.getElement()) + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return myIsInterface ? "Create interface" : "Create class";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement reference = myReference.getElement();
    // The usage may have been removed since the fix was offered.
    if (reference == null) return;
    final String name = getClassName(reference);
    if (StringUtil.isEmpty(name)) return;

    final StringBuilder text = new StringBuilder();
    final PsiElement anchor;
    final PsiElement container;
    // For an import the type is created in the imported module's file and appended to its end,
    // since the anchor stays null; a default import binding needs "export default", a named
    // specifier a plain "export".
    if (reference instanceof ES6ImportExportDeclarationPart) {
      final PsiElement module = ES6PsiUtil.computeFromFileForImportExport(reference);
      if (!(module instanceof PsiFile)) return;
      container = module;
      anchor = null;
      text.append(reference instanceof ES6ImportedBinding ? "export default " : "export ");
    }
    else {
      // Otherwise the declaration goes before the anchor InsertPlaceInfo finds near the usage,
      // inside the anchor's parent.
      anchor = new BaseCreateFix.InsertPlaceInfo(reference, reference.getContainingFile(), false, true).anchor;
      if (anchor == null) return;
      container = anchor.getParent();
    }
    // E.g. name Foo, type parameters "<T>", interface Bar and parameters "a, b" build "class
    // Foo<T> implements Bar {\nconstructor(a, b) {\n}\n}", with an export prefix when coming from
    // an import.
    text.append(myIsInterface ? "interface " : "class ").append(name);
    if (myTypeParameters != null) text.append(myTypeParameters);
    if (myImplementedInterface != null) text.append(" implements ").append(myImplementedInterface);
    text.append(" {\n");
    // An empty string comes from a "new" with no arguments, so no constructor is written for it.
    if (myConstructorParameters != null && !myConstructorParameters.isEmpty()) {
      text.append("constructor(").append(myConstructorParameters).append(") {\n}\n");
    }
    text.append("}");

    // Parsing in the container's context gives the new element the dialect of the target file.
    final PsiElement declaration = JSPsiElementFactory.createJSSourceElement(text.toString(), container);
    final PsiElement added = anchor != null ? container.addBefore(declaration, anchor) : container.add(declaration);
    // Moves the editor to the added declaration when it can be navigated to.
    if (added instanceof Navigatable && ((Navigatable)added).canNavigate()) ((Navigatable)added).navigate(true);
  }

  @Nullable
  private static String getClassName(@Nullable PsiElement reference) {
    if (reference instanceof JSReferenceExpression) return ((JSReferenceExpression)reference).getReferenceName();
    if (reference instanceof ES6ImportExportSpecifier) return ((ES6ImportExportSpecifier)reference).getReferenceName();
    if (reference instanceof ES6ImportedBinding) return ((ES6ImportedBinding)reference).getName();
    return null;
  }
}
