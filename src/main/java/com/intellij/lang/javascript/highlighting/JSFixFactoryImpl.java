/*
 * A concrete factory that hands out quick fixes and intention actions for JavaScript, TypeScript
 * and ECMA4-dialect code, for inspections and highlighting that ask for them by purpose rather
 * than by class. Most methods only construct a fix from their arguments. A few choose a fix by the
 * dialect DialectDetector reports for a PSI element and fall back to null or QuickFixes.EMPTY_FIX
 * when none applies. addFixesForFields works out field and parameter names for an accessor inside
 * a class and chains create-field actions into assign-parameter actions appended to the caller's
 * list. insertUseStrict returns an anonymous fix that writes a directive straight into the
 * document.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.QuickFixes;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.JSReplaceImplementsExtendsKeyword;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.AssignParameterToFieldAction;
import com.intellij.lang.javascript.inspections.CreateFieldFromParameterAction;
import com.intellij.lang.javascript.inspections.DownloadLibraryQuickFix;
import com.intellij.lang.javascript.inspections.ES6ConvertForEachToForOfFix;
import com.intellij.lang.javascript.inspections.ES6CreateClassOrInterfaceFix;
import com.intellij.lang.javascript.inspections.ES6CreateConstructorFix;
import com.intellij.lang.javascript.inspections.ES6MakeFunctionAsyncFix;
import com.intellij.lang.javascript.inspections.JSMoveToScopeStartIntentionAction;
import com.intellij.lang.javascript.inspections.JSRemoveElementLocalQuickFix;
import com.intellij.lang.javascript.inspections.JSSuppressByCommentFix;
import com.intellij.lang.javascript.intentions.TypeScriptDisableSmartCastIntention;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentsListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.ActionScriptCreateClassOrInterfaceFix;
import com.intellij.lang.javascript.validation.fixes.AddSuperInvocationFix;
import com.intellij.lang.javascript.validation.fixes.CreateInheritanceFix;
import com.intellij.lang.javascript.validation.fixes.CreateJSFunctionFromArgumentIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSFunctionIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSParameterIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSVariableIntentionAction;
import com.intellij.lang.javascript.validation.fixes.ES6InsertAwaitFix;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.lang.javascript.validation.fixes.ImplementJSDocMethodsFix;
import com.intellij.lang.javascript.validation.fixes.JSAddRemoveSharpFix;
import com.intellij.lang.javascript.validation.fixes.JSChangeSignatureFix;
import com.intellij.lang.javascript.validation.fixes.JSChangeSignatureWithDelegationUpdateFix;
import com.intellij.lang.javascript.validation.fixes.JSChangeTypeFix;
import com.intellij.lang.javascript.validation.fixes.JSCreateArgumentStubsFix;
import com.intellij.lang.javascript.validation.fixes.JSInitializeParameterFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertCastFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertModifierFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertPrimitiveWrapperFix;
import com.intellij.lang.javascript.validation.fixes.JSJoinDeclarationAndAssignmentFix;
import com.intellij.lang.javascript.validation.fixes.JSRemoveInitializerQuickFix;
import com.intellij.lang.javascript.validation.fixes.JSSetElementVisibilityFix;
import com.intellij.lang.javascript.validation.fixes.MakeMethodStaticFix;
import com.intellij.lang.javascript.validation.fixes.RemoveASTNodeFix;
import com.intellij.lang.javascript.validation.fixes.RemoveUnusedAssignmentFix;
import com.intellij.lang.javascript.validation.fixes.RenameReferenceFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementAllMembersFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptInsertTypeGuardFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptWrapWithGenericTypeFix;
import com.intellij.lang.typescript.intentions.TypeScriptAddFileToConfigFix;
import com.intellij.lang.typescript.intentions.TypeScriptAddImportStatementFix;
import com.intellij.lang.typescript.intentions.TypeScriptChangeConstructorAccessRightsFix;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidatorImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.ixretro.inspectjs.InspectionJSFix;
import com.ixretro.inspectjs.fix.RenameFix;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Has no fields, so it keeps no state between calls. Most methods return a new object on each
 * call; typeScriptReferencePathValidator returns a shared instance, and the dialect checks can
 * return the shared QuickFixes.EMPTY_FIX.
 */
public class JSFixFactoryImpl extends JSFixFactory {

  @Override
  public LocalQuickFix createImplementMembersFix(JSExpression expr, boolean implementOnlyRequired) {
    // Only TypeScript gets a fix here, and every other dialect gets null, so callers must handle a
    // null result. The second constructor argument is false, as in typeScriptImplementMembersFix;
    // only typeScriptImplementMembersAbstractFix passes true.
    if (DialectDetector.isTypeScript(expr)) {
      return new TypeScriptImplementAllMembersFix(expr, false, implementOnlyRequired);
    }
    return null;
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement changeTypeFix(JSNamedElement var,
                                                                   String expectedType,
                                                                   final String typeTo) {
    // expectedType and typeTo are passed through unchanged as type texts; the fix receives the
    // element itself, not its name.
    return new JSChangeTypeFix(var, expectedType, typeTo);
  }

  @Override
  public LocalQuickFix changeSignatureFix(JSFunction element, @Nullable JSArgumentList argumentList) {
    // The argument list may be null; the other changeSignatureFix overload always passes null for
    // it and supplies explicit types instead.
    return new JSChangeSignatureFix(element, argumentList, true);
  }

  @Override
  public LocalQuickFix createArgumentStubsFix(@NotNull JSCallExpression callExpression) {
    return new JSCreateArgumentStubsFix(callExpression);
  }

  @Override
  public LocalQuickFix changeSignatureFix(JSFunction function, @NotNull final Map<String, String> parameterTypeOverrides, @Nullable String overriddenReturnType) {
    // Built with no argument list and an extra true flag, then configured through setters before
    // it is returned, so the overrides are in place before any caller can use it.
    final JSChangeSignatureFix fix = new JSChangeSignatureFix(function, null, true, true);

    // May be null, since the parameter is annotated as nullable; the setter receives it unchanged.
    fix.setReturnType(overriddenReturnType);
    fix.setParameterTypes(parameterTypeOverrides);
    return fix;
  }

  @Override
  public LocalQuickFix createInheritanceFix(final JSClass expectedClass, final PsiElement actualClass) {
    // The fix gets only the expected class's qualified name and interface flag, not the JSClass
    // element. The element to change is the actual class, which is given as the first argument.
    return new CreateInheritanceFix(actualClass, expectedClass.getQualifiedName(), expectedClass.isInterface());
  }

  @Override
  public LocalQuickFix jsInsertCastFix(final String expectedType, @NotNull JSExpression expression) {
    // The expected type is given as text, and the cast is applied around the given expression.
    return new JSInsertCastFix(expectedType,expression);
  }

  @Override
  public LocalQuickFix jsInsertPrimitiveWrapperFix(final String sourceType, @NotNull JSExpression expression) {
    return new JSInsertPrimitiveWrapperFix(sourceType,expression);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement removeUnusedAssignmentFix(PsiElement element, boolean diffAssignment) {
    return new RemoveUnusedAssignmentFix(element, diffAssignment);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(@NotNull @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String fixName,
                                                                      boolean invokeOnCurrentElement,
                                                                      @NotNull PsiElement startElement,
                                                                      @NotNull PsiElement endElement) {
    // fixName must be a key in the JavaScript message bundle, as the PropertyKey annotation
    // requires. The start and end elements mark the range that the fix acts on.
    return new RemoveASTNodeFix(fixName, invokeOnCurrentElement, startElement, endElement);
  }

  @Override
  public LocalQuickFix renameReferenceFix() {
    return new RenameReferenceFix();
  }

  @Override
  public LocalQuickFix createJSVariableIntentionAction(final String name,
                                                       boolean isField,
                                                       final boolean isConst,
                                                       boolean staticFix) {
    return new CreateJSVariableIntentionAction(name, isField, isConst, staticFix);
  }

  @Override
  public LocalQuickFix createJSParameterIntentionAction(String name) {
    return new CreateJSParameterIntentionAction(name);
  }

  @Override
  public LocalQuickFix createJSFunctionIntentionAction(String name, boolean isInstance, boolean isStatic, boolean addToClass) {
    return new CreateJSFunctionIntentionAction(name, isInstance, isStatic, addToClass);
  }

  @Override
  public LocalQuickFix createJSFunctionFromArgumentIntentionAction(String name, JSExpression scope, boolean staticFix) {
    return new CreateJSFunctionFromArgumentIntentionAction(name, scope, staticFix);
  }

  @Override
  public LocalQuickFix createClassOrInterfaceFix(final PsiElement reference, boolean isInterface,
                                                 @Nullable final JSArgumentList arguments,
                                                 @Nullable final JSType expectedType)
  {
    // The dialect decides which of the two class-creation fixes is built, so it is looked up from
    // the reference first.
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(reference);

    // With no detectable dialect the result is the shared empty fix, not null, unlike
    // createImplementMembersFix, so callers can add it without a null check.
    if (dialect == null) {
      return QuickFixes.EMPTY_FIX;
    }

    // In the ECMA4 dialect only a JSReferenceExpression can get the dedicated fix. Any other
    // reference element gets the empty fix.
    if (dialect.isECMA4) {
      return reference instanceof JSReferenceExpression ? new ActionScriptCreateClassOrInterfaceFix((JSReferenceExpression)reference, isInterface, arguments, expectedType) : QuickFixes.EMPTY_FIX;
    } else {
      // Every other dialect uses the ES6 fix. When the reference's parent is a
      // TypeScriptTypeArgumentsListOwner, its type argument list is passed along; otherwise null
      // is passed.
      PsiElement parent = reference.getParent();
      return new ES6CreateClassOrInterfaceFix(
        reference, isInterface, arguments,
        parent instanceof TypeScriptTypeArgumentsListOwner ? ((TypeScriptTypeArgumentsListOwner)parent).getTypeArgumentList() : null,
        expectedType
      );
    }
  }

  @Override
  public IntentionAction addSuperInvocationFix(final JSFunction constructor, @Nullable JSFunction superConstructor) {
    return new AddSuperInvocationFix(constructor, superConstructor);
  }

  @Override
  public LocalQuickFix changeSignatureWithDelegationUpdateFix(final JSFunction element,
                                                              @NotNull final JSFunction functionToTakeParamsFrom,
                                                              @NotNull final JSCallExpression functionCallExpression) {
    // Combines a signature change on element with parameters taken from functionToTakeParamsFrom
    // and the call expression that delegates to it.
    return new JSChangeSignatureWithDelegationUpdateFix(element, functionToTakeParamsFrom, functionCallExpression);
  }

  @Override
  public LocalQuickFix makeMethodStaticFix() {
    return new MakeMethodStaticFix();
  }

  @Override
  public FixAndIntentionAction assignParameterToFieldAction(FixAndIntentionAction createField, String fieldName, String param, String clazzName) {
    // Wraps createField, which may be null, so that one action can first create the field and then
    // assign param to it.
    return new AssignParameterToFieldAction(createField, fieldName, param, clazzName);
  }

  @Override
  public LocalQuickFix downloadLibraryQuickFix() {
    return new DownloadLibraryQuickFix();
  }

  @Override
  public LocalQuickFix jsMoveToScopeStartIntentionAction(boolean isVariable) {
    return new JSMoveToScopeStartIntentionAction(isVariable);
  }

  @Override
  public FixAndIntentionAction removeElementLocalQuickFix(String kind) {
    return new JSRemoveElementLocalQuickFix(kind);
  }

  @Override
  public void addFixesForFields(JSFunction element, final PsiElement fixElement, String name, List<LocalQuickFix> result) {
    // Fixes are added only when the function's resolved parent is a JSClass; for any other parent,
    // result is left unchanged.
    PsiElement parent = JSResolveUtil.findParent(element);

    if (parent instanceof JSClass) {
      // For a setter the property name comes from the function's own name; otherwise it comes from
      // the given name. Either way it goes through the accessor-to-property transformation.
      String property = JSRefactoringUtil.transformAccessorNameToPropertyName(element.isSetProperty() ? element.getName() : name, element);

      // Setters get no separate parameter-based field name. Other accessors derive one from the
      // given name.
      String parameterName = element.isSetProperty() ? null : JSRefactoringUtil.transformVarNameToAccessorName(name, element);

      // When both derived names are equal, the second one is dropped so the same field is not
      // offered twice.
      if (StringUtil.equals(property, parameterName)) parameterName = null;
      final String className = ((JSClass)parent).getName();

      FixAndIntentionAction createProperty = null;
      // A field must be created only if the class has no field named after the property.
      boolean createField = ((JSClass)parent).findFieldByName(property) == null;
      String effectiveName = property;
      // If the property field is missing but a distinct parameter-based name exists, that name is
      // checked instead. For example, with property p and parameter name q, a class that already
      // has q but not p gets createField false and effectiveName q, so a single assign action
      // targets the existing q.
      if (createField && parameterName != null) {
        createField = ((JSClass)parent).findFieldByName(parameterName) == null;
        effectiveName = parameterName;
      }

      // When a field is needed and a parameter-based name exists, two entries end up in result: a
      // create-and-assign action for that name, added here, and a create-and-assign action for the
      // property, added at the end. With no parameter-based name, only the second is added.
      if (createField) {
        if (parameterName != null) {
          createProperty = new CreateFieldFromParameterAction(parameterName);
          // Both the inner create action and the action that wraps it are registered against
          // fixElement, each with a null second argument.
          createProperty.registerElementRefForFix(fixElement, null);
          // The static helper reorders the arguments: name becomes the assigned parameter and
          // parameterName becomes the field name.
          createProperty = assignParameterToFieldAction(name, parameterName, className, createProperty);
          createProperty.registerElementRefForFix(fixElement, null);
          result.add(createProperty);
        }
        // Replaces the variable with a create action for the property field, which the final
        // assign action below takes over.
        createProperty = new CreateFieldFromParameterAction(property);
        createProperty.registerElementRefForFix(fixElement, null);
      }

      // When a field is being created, the target is the property and createProperty is chained
      // in. Otherwise createProperty is still null, and the target is effectiveName: the property
      // if its field exists, or else the parameter-based name.
      FixAndIntentionAction assignParameterToFieldAction = assignParameterToFieldAction(name, createField ? property : effectiveName, className, createProperty);
      assignParameterToFieldAction.registerElementRefForFix(fixElement, null);
      result.add(assignParameterToFieldAction);
    }
  }

  /**
   * Overloads the public instance method but takes the field name and parameter name in a
   * different position. It calls through getInstance(), so the factory that is registered at that
   * moment builds the action, not necessarily this object.
   */
  private static FixAndIntentionAction assignParameterToFieldAction(String name,
                                                       String property,
                                                       final String className,
                                                       FixAndIntentionAction createProperty) {
    return getInstance().assignParameterToFieldAction(createProperty, property, name, className);
  }

  @Override
  public LocalQuickFix typeScriptImplementMembersFix(JSClass aClass, boolean implementOnlyRequired) {
    // Same fix class as createImplementMembersFix, but keyed on a class, and with no dialect
    // check.
    return new TypeScriptImplementAllMembersFix(aClass, false, implementOnlyRequired);
  }

  @Override
  public LocalQuickFix typeScriptImplementMembersAbstractFix(JSClass aClass) {
    // The abstract variant passes true as the second argument and never limits the fix to required
    // members.
    return new TypeScriptImplementAllMembersFix(aClass, true, false);
  }

  @Override
  public LocalQuickFix createInsertTypeGuardFix(@NotNull PsiElement startOfAstToSurround,
                                                @NotNull JSType typeForTypeGuard,
                                                @NotNull TypeGuardSurroundKind kind,
                                                String discriminativeFieldName,
                                                boolean isInverted,
                                                boolean allowFieldCheckOnly) {
    // Every argument is passed through in order. discriminativeFieldName has no nullness
    // annotation, unlike the first three parameters.
    return new TypeScriptInsertTypeGuardFix(startOfAstToSurround,
                                            typeForTypeGuard,
                                            kind,
                                            discriminativeFieldName,
                                            isInverted,
                                            allowFieldCheckOnly);
  }

  @Override
  public InspectionJSFix renameFix() {
    return new RenameFix();
  }

  @Override
  public @NotNull List<LocalQuickFix> typeScriptAddImportStatementFix(String name, @NotNull PsiElement element) {
    TypeScriptAddImportStatementFix addImportFix = new TypeScriptAddImportStatementFix(name, element);
    // Returns two fixes in this order: the plain add-import fix and the import-all fix that it
    // derives. The list is a new mutable ArrayList.
    return ContainerUtil.newArrayList(new LocalQuickFix[]{addImportFix, addImportFix.createImportAllFix()});
  }

  @Override
  public FixAndIntentionAction replaceImplementsKeywordByExtendsFix(@NotNull JSReferenceList referenceList) {
    return new JSReplaceImplementsExtendsKeyword(referenceList);
  }

  @Override
  public @NotNull List<LocalQuickFix> typeScriptConfigFixes(JSElement element, PsiElement fixTarget) {
    // A new mutable list holding one config fix bound to both the element and the fix target.
    return ContainerUtil.newArrayList(new LocalQuickFix[]{new TypeScriptAddFileToConfigFix(element, fixTarget)});
  }

  @Override
  public @NotNull TypeScriptReferencePathValidator typeScriptReferencePathValidator() {
    // Returns the shared validator instance rather than creating one for each call.
    return TypeScriptReferencePathValidatorImpl.INSTANCE;
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement createChangeVisibilityFix(@NotNull JSAttributeListOwner method,
                                                                               @Nullable JSAttributeList.AccessType to,
                                                                               @Nullable String explicitPackageName) {
    // to and explicitPackageName may be null, since both are annotated as nullable; both are
    // handed to the fix unchanged.
    return new JSSetElementVisibilityFix(method, to, explicitPackageName);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement createAddRemoveSharpFix(@NotNull JSReferenceExpression expression,
                                                                             boolean addSharp) {
    return new JSAddRemoveSharpFix(expression, addSharp);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement insertModifier(@NotNull JSAttributeListOwner method,
                                                                    @NotNull JSAttributeList.ModifierType modifier) {
    return new JSInsertModifierFix(method, modifier);
  }

  @Override
  public SuppressQuickFix suppressByCommentFix(HighlightDisplayKey key, Class<? extends JSSuppressionHolder> holderClass) {
    return new JSSuppressByCommentFix(key, holderClass);
  }

  @Override
  public LocalQuickFix createConstructorFix(final @NotNull JSCallExpression reference, @NotNull JSClass clazz) {
    // Only a missing dialect is rejected, and it yields the empty fix. Any detected dialect gets
    // the same ES6 constructor fix, with no per-dialect branch as in createClassOrInterfaceFix.
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(reference);

    if (dialect == null) {
      return QuickFixes.EMPTY_FIX;
    }
    return new ES6CreateConstructorFix(reference, clazz);
  }

  @Override
  public LocalQuickFix insertUseStrict(@NotNull JSExecutionScope scope) {
    // The anonymous fix is bound to the execution scope, which the platform hands back to invoke
    // as startElement.
    return new LocalQuickFixOnPsiElement(scope) {
      @Override
      public @NotNull String getFamilyName() {
        return JSBundle.message("js.strict.mode.inspection.fix");
      }

      @Override
      public @NotNull String getText() {
        // The visible text is the same localized message as the family name.
        return getFamilyName();
      }

      @Override
      public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
        // Quote and semicolon follow the file's JavaScript code style. For example, with a single
        // quote and ";" configured, the inserted text is 'use strict'; followed by a newline.
        String quote = JSCodeStyleSettings.getQuote(file);
        String semicolon = JSCodeStyleSettings.getSemicolon(file);

        String stmt = quote + "use strict" + quote + semicolon + "\n";
        // Edits the Document directly rather than the PSI tree. The assertion requires that the
        // file has a document.
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        assert document != null;
        // Inserted at the scope's text offset. The trailing newline puts the code that was at that
        // offset on the line after the directive.
        document.insertString(startElement.getTextOffset(), stmt);
      }
    };
  }

  @Override
  public @NotNull LocalQuickFix implementJSDocMethodsFix(@NotNull String interfaceFqn, @NotNull Map<JSMethodToImplement.MethodKey, JSMethodToImplement> map) {
    // The map is keyed by method key and names the methods of interfaceFqn that still need
    // implementations; it is passed as given.
    return new ImplementJSDocMethodsFix(interfaceFqn, map);
  }

  @Override
  public @NotNull LocalQuickFix removeInitializerFix() {
    return new JSRemoveInitializerQuickFix();
  }

  @Override
  public @NotNull LocalQuickFix changeConstructorAccessRightsFix(@NotNull JSFunction constructor,
                                                                 @NotNull JSAttributeList.AccessType accessType) {
    // Changes the constructor's access to the given access type; both arguments are required to be
    // non-null.
    return new TypeScriptChangeConstructorAccessRightsFix(constructor, accessType);
  }

  @Override
  public @NotNull LocalQuickFixAndIntentionActionOnPsiElement createMakeFunctionAsyncFix(@NotNull JSFunction function) {
    return new ES6MakeFunctionAsyncFix(function);
  }

  @Override
  public LocalQuickFix createForEachToForOfFix() {
    return new ES6ConvertForEachToForOfFix();
  }

  @Override
  public @NotNull LocalQuickFixAndIntentionActionOnPsiElement createInitializeParameterFix(JSParameterListElement parameter, String value) {
    // value is the initializer text for the parameter and has no nullness annotation.
    return new JSInitializeParameterFix(parameter, value);
  }

  @Override
  public LocalQuickFix createJoinDeclarationAndAssignmentFix(JSVariable mainDeclaration,
                                                             JSReferenceExpression firstReference) {
    // Receives the variable's declaration and the first reference to it, which the fix joins into
    // one declaration with assignment.
    return new JSJoinDeclarationAndAssignmentFix(mainDeclaration, firstReference);
  }

  @Override
  public LocalQuickFix createInsertAwaitFix(JSExpression expression, boolean forAsyncDeclaration) {
    // forAsyncDeclaration is passed through unchanged; the fix wraps the given expression.
    return new ES6InsertAwaitFix(expression, forAsyncDeclaration);
  }

  @Override
  public LocalQuickFix createWrapWithGenericTypeFix(@NotNull String targedGenericType,
                                                    @NotNull TypeScriptType type) {
    // targedGenericType names the generic type that will wrap the given TypeScript type.
    return new TypeScriptWrapWithGenericTypeFix(targedGenericType, type);
  }

  @Override
  public FixWithComponent disableSmartCastFix() {
    // An intention class is returned here through the FixWithComponent return type.
    return new TypeScriptDisableSmartCastIntention();
  }
}
