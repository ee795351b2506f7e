/*
 * Turns a React function component into an equivalent class component. The editor entry point
 * finds the declaration at the caret, searches its usages in a cancellable background task, and
 * reports direct calls or `new` expressions as conflicts. If the user proceeds, a write command
 * fills the class-component file template with the name, props type and default props, then puts
 * the converted function body into the template's `render` method. It moves top-level
 * `Name.propTypes` / `Name.defaultProps` assignments into the class and replaces the original
 * declaration with the class. `isAvailable` decides whether the action is offered at all.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.react.extractComponent.ReactExtractComponentHandler;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactFunctionalToClassComponentHandler implements RefactoringActionHandler {
  /**
   * Used both as the undoable command name and as the title of every error hint shown by this
   * handler.
   */
  public static final String REFACTORING_TITLE =
    JSBundle.message("refactoring.react.function.to.class.refactoring.title");

  /**
   * Accepts only a function whose name passes the component-name check (or a nameless one when
   * `allowAnonymous` is set) and whose signature looks like a function component. It also rejects
   * any element that already has instance members assigned in its file. For example, `const A = ()
   * => null, b = 1;` is rejected because its statement declares two variables.
   */
  public boolean isAvailable(final @NotNull JSNamedElement element, boolean allowAnonymous) {
    JSFunction function = JSPsiImplUtils.getPossibleFunction(element);
    if (function == null) return false;
    if (element instanceof JSVariable) {
      JSVarStatement statement = ((JSVariable)element).getStatement();
      if (statement != null && statement.getDeclarations().length > 1) return false;
    }
    return (ReactXmlExtension.isComponentName(function.getName()) || allowAnonymous && function.getName() == null) &&
           ReactXmlExtension.isFunctionComponentBySignature(function) &&
           !hasInstanceProperties(element);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {

  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    int offset = editor.getCaretModel().getOffset();
    // The lookup at the caret may yield null; the overload below reports that case as an error
    // hint instead of failing.
    invoke(project, editor, ReactFunctionalToClassComponentAction.getParentDeclaration(file.findElementAt(offset)));
  }

  public void invoke(@NotNull Project project,
                     @NotNull Editor editor,
                     final @Nullable JSNamedElement namedElement) {
    JSFunction function = JSPsiImplUtils.getPossibleFunction(namedElement);
    // Both the declaration and a function behind it are required, because conversion works on the
    // function's parameters and body while replacement targets the declaration.
    if (namedElement == null || function == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(
        JSBundle.message("react.function.to.class.caret.at.function"));
      showErrorHint(project, editor, message);
      return;
    }
    if (!JSRefactoringUtil.checkReadOnlyStatus(namedElement, editor, REFACTORING_TITLE)) return;
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(namedElement, false));
    // The search runs synchronously under a cancellable progress dialog; the returned flag is
    // false when the user cancels, and the refactoring then stops.
    boolean traverseSucceeded =
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
        () -> {
          // The use scope is read inside a read action because this lambda runs on the progress
          // thread, not under the caller's read lock.
          SearchScope useScope = ReadAction.compute(() -> namedElement.getUseScope());
          ReferencesSearch
            .search(namedElement, useScope)
            .forEach(reference -> {
              PsiElement refElement = reference.getElement();
              PsiElement parent = refElement.getParent();
              // Only references that sit directly under a call expression are treated as
              // conflicts. A `new` expression is checked first inside this branch, so it gets its
              // own message rather than the plain-call one.
              if (refElement instanceof JSReferenceExpression && parent instanceof JSCallExpression) {
                String message =
                  parent instanceof JSNewExpression ? JSBundle.message("refactoring.react.function.to.class.used.in.new.conflict",
                                                                        elementDescription) :
                  JSBundle.message("refactoring.react.function.to.class.used.in.call.conflict", elementDescription);
                conflicts.putValue(refElement, message);
              }
              // Returning true keeps the search going, so every conflicting usage is collected
              // rather than just the first.
              return true;
            });
        },
        JSBundle.message("javascript.refactoring.searching.usages"),
        true, project);
    if (!traverseSucceeded) return;
    // Stops here when the user declines the conflicts dialog; nothing has been modified yet at
    // this point.
    if (!BaseRefactoringProcessor.processConflicts(project, conflicts)) return;

    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(function);
    boolean hasFlow = dialect != null && dialect.getOptionHolder().hasFeature(JSLanguageFeature.TYPES);
    // Props can only be inferred when the first parameter destructures an object; otherwise the
    // list is empty.
    List<ReactExtractComponentHandler.Prop> inferredProps = inferPropsFromDestructuring(ArrayUtil.getFirstElement(function.getParameters()));
    String introducedName = namedElement.getName();
    // A name is asked for only in an untyped dialect, when props were inferred and the element
    // itself has no name. Cancelling or entering an empty name aborts before any write.
    if (!hasFlow && !inferredProps.isEmpty() && StringUtil.isEmpty(introducedName)) {
      introducedName = ReactClassToFunctionalComponentHandler.showNameDialog(project, function);
      if (StringUtil.isEmpty(introducedName)) return;
    }
    // Copied into an effectively final local so the write-action lambda can capture it.
    String finalIntroducedName = introducedName;
    WriteCommandAction.runWriteCommandAction(project, REFACTORING_TITLE,
                                             null,
                                             () -> {
                                               doRefactoringInWriteAction(finalIntroducedName, namedElement, function, editor, inferredProps);
                                             });
  }

  private static void doRefactoringInWriteAction(@Nullable String introducedName,
                                                 @NotNull JSNamedElement namedElement,
                                                 @NotNull JSFunction function,
                                                 @NotNull Editor editor,
                                                 @NotNull List<ReactExtractComponentHandler.Prop> inferredProps) {
    // The dialect check is repeated here because this method receives only PSI elements, not the
    // flag computed by the caller.
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(function);
    boolean hasFlow = dialect != null && dialect.getOptionHolder().hasFeature(JSLanguageFeature.TYPES);
    JSParameterListElement props = ArrayUtil.getFirstElement(function.getParameters());
    // The converted body is built before the template is expanded, so a function with neither a
    // block body nor an arrow result aborts without inserting anything.
    JSBlockStatement block = getConvertedRenderFunctionBody(function);
    if (block == null) return;

    FileTemplateManager manager = FileTemplateManager.getInstance(function.getProject());
    String templateName = ReactExtractComponentHandler.getCodeTemplateName(ReactExtractComponentHandler.ComponentType.Class, hasFlow);
    // Both lookups find top-level `Name.member = value` assignments in the original file; they
    // stay null for anonymous components.
    JSExpression defaultPropsProp = findPropertyInitializerInCurrentFile(namedElement, "defaultProps");
    JSExpression propTypesProp = findPropertyInitializerInCurrentFile(namedElement, "propTypes");

    Properties properties = manager.getDefaultProperties();
    if (!StringUtil.isEmpty(introducedName)) {
      properties.setProperty("NAME", introducedName);
    }
    // The template receives the string "true" or "false" depending on whether the function
    // declares any parameter.
    properties.setProperty("HAS_PROPS", Boolean.valueOf(props != null).toString());

    String propsDeclarationText = getPropsText(namedElement, props, propTypesProp, inferredProps, hasFlow);
    if (!StringUtil.isEmpty(propsDeclarationText)) {
      properties.setProperty("PROP_TYPES", propsDeclarationText);
    }

    String defaultPropsDeclarationText = getDefaultPropsText(defaultPropsProp, inferredProps);
    if (!StringUtil.isEmpty(defaultPropsDeclarationText)) {
      properties.setProperty("DEFAULT_PROPS", defaultPropsDeclarationText);
    }

    // The template is expanded into a class positioned for `namedElement`; it lives in its own
    // file until the replacement below inserts it.
    JSClass aClass = ReactExtractComponentHandler.expandTemplate(namedElement, properties, templateName, JSClass.class);

    PsiFile codeFragmentFile = aClass != null ? aClass.getContainingFile() : null;
    JSFunction renderFunction = aClass != null ? aClass.findFunctionByNameAndKind("render", JSFunction.FunctionKind.SIMPLE) : null;
    JSBlockStatement renderBlock = findFunctionBlockBody(renderFunction);
    JSSourceElement[] sourceElements = renderBlock != null ? renderBlock.getStatementListItems() : JSSourceElement.EMPTY_ARRAY;

    // The template must yield a class with a `render` method whose body holds at least one
    // statement. Otherwise an error naming the template is shown and the source is left as it was.
    if (aClass != null && renderBlock != null && sourceElements.length != 0) {
      copyExportStatus(namedElement, aClass);
      ReactExtractComponentHandler.addRequiredImportsForClassComponent(aClass, namedElement);
      copyReturnType(function, renderFunction);

      // The template's render body is replaced wholesale by the converted function body, so
      // whatever the template put there is discarded.
      JSChangeUtil.replaceStatement(renderBlock, block);
      // These deletions must run before the replacement: they look up the created class's
      // assignments in the template's file, where it still lives.
      deletePropertyIfNeeded(propTypesProp, aClass, "propTypes");
      deletePropertyIfNeeded(defaultPropsProp, aClass, "defaultProps");
      // From here on `replaced` is the element actually inserted into the original file, and it is
      // what the caret moves to and what gets reformatted.
      PsiElement replaced = ReactClassToFunctionalComponentHandler
        .expressionAwareReplace(namedElement, codeFragmentFile, aClass);

      ReactClassToFunctionalComponentHandler.moveCaretToElement(editor, replaced);
      FormatFixer.create(replaced, FormatFixer.Mode.Reformat).fixFormat();
    }
    else {
      String errorMessage =
        JSBundle.message("refactoring.react.could.not.find.in.template", introducedName, templateName);
      showErrorHint(namedElement.getProject(), editor, errorMessage);
    }
  }

  /**
   * Runs only when the original file had a `Name.propName = ...` assignment. In that case any
   * matching assignment produced by the template for the new class is removed. If the class also
   * declares a field named `propName`, the original top-level assignment is deleted too, since the
   * class field now carries that value.
   */
  private static void deletePropertyIfNeeded(@Nullable JSExpression existingProperty, @NotNull JSClass aClass, @NotNull String propName) {
    if (existingProperty == null) return;
    JSExpression createdProperty = findPropertyInitializerInCurrentFile(aClass, propName);
    if (createdProperty != null) {
      deleteContainingStatement(createdProperty);
    }
    if (aClass.findFieldByName(propName) != null) {
      deleteContainingStatement(existingProperty);
    }
  }

  @NotNull
  private static List<ReactExtractComponentHandler.Prop> inferPropsFromDestructuring(@Nullable JSParameterListElement propsParameter) {
    JSDestructuringContainer destructuringTarget = propsParameter instanceof JSDestructuringParameter
                                                   ? ((JSDestructuringParameter)propsParameter).getTarget()
                                                   : null;
    if (!(destructuringTarget instanceof JSDestructuringObject)) return ContainerUtil.emptyList();
    return ContainerUtil.mapNotNull(((JSDestructuringObject)destructuringTarget).getProperties(), property -> {
      String name = property.getName();
      if (StringUtil.isEmpty(name) || property.isRest()) return null;
      JSInitializerOwner elementOwner = property.getDestructuringElement();
      JSExpression initializer = elementOwner != null ? elementOwner.getInitializer() : null;
      return new ReactExtractComponentHandler.Prop(name, ReactExtractComponentHandler.getUsableExpressionType(initializer, property),
                                                   initializer != null ? initializer.getText() : null);
    });
  }


  /**
   * Returns the variable's type annotation when it is a single generic type whose reference name
   * is in the React component-type set, for example `const A: X<Props> = ...` with `X` in that
   * set. Otherwise it returns null, including for annotations on a non-variable element.
   */
  @Nullable
  public static TypeScriptSingleType getSFCTypeDeclaration(@NotNull JSNamedElement namedElement) {
    if (namedElement instanceof JSTypeDeclarationOwner) {
      PsiElement typeElement = ((JSTypeDeclarationOwner)namedElement).getTypeElement();
      if (typeElement instanceof TypeScriptSingleType) {
        JSReferenceExpression referenceExpression = ((TypeScriptSingleType)typeElement).getReferenceExpression();
        if (referenceExpression != null &&
            TypeScriptReactComponentUtil.REACT_SINGLE_VARIANT_COMPONENT_NAMES.contains(
              referenceExpression.getReferenceName())) {
          return (TypeScriptSingleType)typeElement;
        }
      }
    }
    return null;
  }

  /**
   * Chooses the props declaration text by precedence: first type argument of the component-type
   * annotation, then the type written on the props parameter, then an existing `propTypes`
   * assignment, then text built from inferred props. The final fallback is `{}` in Flow and null
   * elsewhere. A component-type annotation without type arguments returns null and does not fall
   * through.
   */
  @Nullable
  private static String getPropsText(@NotNull JSNamedElement namedElement,
                                     @Nullable JSParameterListElement props,
                                     @Nullable JSExpression propTypesProp,
                                     @NotNull List<ReactExtractComponentHandler.Prop> inferredProps,
                                     boolean hasFlow) {
    TypeScriptSingleType sfcTypeDeclaration = getSFCTypeDeclaration(namedElement);
    if (sfcTypeDeclaration != null) {
      JSTypeDeclaration propsType = ArrayUtil.getFirstElement(sfcTypeDeclaration.getTypeArguments());
      return propsType != null ? propsType.getText() : null;
    }
    PsiElement typeElement = props != null ? props.getTypeElement() : null;
    if (typeElement != null) {
      return typeElement.getText();
    }

    boolean propsTypeParameterRequired = DialectDetector.isFlow(namedElement);
    if (propTypesProp != null) return propTypesProp.getText();
    if (!inferredProps.isEmpty()) {
      if (hasFlow) {
        // In a typed dialect the inferred props become a type literal; the flag passed depends on
        // whether the file is Flow.
        return ReactExtractComponentHandler.buildTypedPropTypesText(inferredProps, !propsTypeParameterRequired);
      }
      else return ReactExtractComponentHandler.buildJSPropTypesText(inferredProps, namedElement);
    }
    return propsTypeParameterRequired ? "{}" : null;
  }

  /**
   * An existing `defaultProps` assignment wins. Otherwise only props with a default value are
   * kept, for example `({size = 10, color = "red", id})` gives `{size: 10, color: "red"}`. If no
   * prop has a default the result is null, and the template gets no DEFAULT_PROPS.
   */
  @Nullable
  private static String getDefaultPropsText(@Nullable JSExpression defaultPropsProp,
                                            @NotNull List<ReactExtractComponentHandler.Prop> inferredProps) {
    if (defaultPropsProp != null) return defaultPropsProp.getText();
    inferredProps = ContainerUtil.filter(inferredProps, t -> t.value != null);
    return inferredProps.isEmpty()
           ? null
           : "{" + StringUtil.join(inferredProps, t -> t.name + ": " + t.value, ", ") + "}";
  }

  @Nullable
  private static JSExpression findPropertyInitializerInCurrentFile(@NotNull JSNamedElement namedElement,
                                                                   @NotNull String memberName) {
    String name = namedElement.getName();
    // An anonymous element cannot be the target of `Name.member` assignments, so nothing is found.
    if (name == null) return null;
    PsiFile psiFile = namedElement.getContainingFile();
    // Only direct children of the file are scanned, so assignments nested in blocks or functions
    // are ignored.
    for (PsiElement element : psiFile.getChildren()) {
      JSExpression expression = getInitializerIfProperty(element, name, memberName);
      if (expression != null) return expression;
    }
    return null;
  }

  @Nullable
  private static JSExpression getInitializerIfProperty(@Nullable PsiElement element, @NotNull String namespace,
                                                       @NotNull String propertyName) {
    // Matches only statements of the form `namespace.propertyName = expression` and returns the
    // right-hand side; any other statement shape yields null.
    if (!(element instanceof JSExpressionStatement)) return null;
    JSExpression expression = ((JSExpressionStatement)element).getExpression();
    if (!(expression instanceof JSAssignmentExpression)) return null;
    JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)expression).getDefinitionExpression();
    if (definitionExpression == null) return null;
    if (JSSymbolUtil.isAccurateReferenceExpressionName(definitionExpression.getExpression(), namespace, propertyName)) {
      return definitionExpression.getInitializer();
    }
    return null;
  }

  /**
   * The processor returns false on the first member in instance context, which stops processing
   * and makes `processNamespaceMembers` return false. Negating that therefore means at least one
   * instance member of this name exists in the current file. Anonymous elements never have any.
   */
  private static boolean hasInstanceProperties(@NotNull JSNamedElement element) {
    if (element.getName() == null) return false;
    GlobalSearchScope scope = GlobalSearchScope.fileScope(element.getContainingFile());
    return !JSClassResolver.getInstance().processNamespaceMembers(element.getName(), scope, member -> {
      return !(member instanceof JSPsiElementBase && member.getJSContext() == JSContext.INSTANCE);
    });
  }

  @Nullable
  private static JSBlockStatement getConvertedRenderFunctionBody(@NotNull JSFunction function) {
    JSParameterListElement[] parameters = function.getParameters();
    JSParameterListElement props = parameters.length > 0 ? parameters[0] : null;
    JSParameterListElement context = parameters.length > 1 ? parameters[1] : null;

    JSBlockStatement body = findFunctionBlockBody(function);
    JSExpression arrowResult = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function);
    String trailingChar = JSCodeStyleSettings.getSemicolon(function);

    // A block body takes precedence over an arrow result; a function offering neither cannot be
    // converted.
    JSElement valueToProcess = ObjectUtils.coalesce(body, arrowResult);
    if (valueToProcess == null) return null;

    String functionText = replaceParameterReferences(valueToProcess, props, context);

    if (arrowResult != null) {
      // The semicolon follows the file's code style, so it may be empty.
      functionText = String.format("{\nreturn %s%s\n}", functionText, trailingChar);
    }

    JSBlockStatement block = JSPsiElementFactory.createJSStatement(functionText, function, JSBlockStatement.class);
    // A destructured props parameter is copied rather than edited so the original function stays
    // untouched until it is replaced. Defaults, the parameter initializer and the type are
    // stripped, because they are emitted separately as default props and as the props type.
    if (props instanceof JSDestructuringParameter) {
      JSDestructuringParameter clone = (JSDestructuringParameter)props.copy();
      JSDestructuringObject object = ObjectUtils.tryCast(clone.getTarget(), JSDestructuringObject.class);
      if (object != null) {
        for (JSDestructuringProperty property : object.getProperties()) {
          JSInitializerOwner element = property.getDestructuringElement();
          if (element != null) JSRefactoringUtil.removeInitializer(element);
        }
      }
      JSRefactoringUtil.removeInitializer(clone);
      JSRefactoringUtil.setType(clone, null);
      String propsStatement = String.format("let %s = this.%s%s", clone.getText(), "props", trailingChar);
      JSStatement statement = JSPsiElementFactory.createJSStatement(propsStatement, props);
      addStatementAtStart(block, statement);
    }

    // The context declaration is also inserted right after the opening brace, so it ends up above
    // the props declaration when both exist.
    if (context instanceof JSDestructuringParameter) {
      String statementText = String.format("let %s = this.%s%s", context.getText(), "context", trailingChar);
      JSStatement statement = JSPsiElementFactory.createJSStatement(statementText, props);
      addStatementAtStart(block, statement);
    }

    return block;
  }

  /**
   * Inserting after the left brace places the statement before every existing statement of the
   * block.
   */
  private static void addStatementAtStart(@NotNull JSBlockStatement block, @NotNull JSStatement toAdd) {
    ASTNode lbrace = block.getNode().findChildByType(JSTokenTypes.LBRACE);
    block.addAfter(toAdd, lbrace != null ? lbrace.getPsi() : null);
  }

  private static void deleteContainingStatement(@NotNull JSElement element) {
    // The search includes the element itself, so a statement passed in is deleted directly; an
    // element outside any statement is left alone.
    JSElement statement = (JSElement)PsiTreeUtil.getParentOfType(element, JSStatement.class, false);
    if (statement != null) statement.delete();
  }

  @NotNull
  private static String replaceParameterReferences(@NotNull JSElement elementToProcess,
                                                   @Nullable JSParameterListElement props,
                                                   @Nullable JSParameterListElement context) {
    // References are collected first and replaced afterwards in one text rebuild, so the PSI is
    // not changed while it is being walked. Only plain parameters are matched; names bound by
    // destructuring are instead covered by the `let` statements added above.
    Map<JSReferenceExpression, String> replacementMap = new HashMap<>();
    PsiTreeUtil.processElements(elementToProcess, element -> {
      if (element instanceof JSReferenceExpression) {
        PsiElement resolved = ((JSReferenceExpression)element).resolve();
        if (props instanceof JSParameter && props.isEquivalentTo(resolved)) {
          replacementMap.put((JSReferenceExpression)element, "this.props");
        }
        else if (context instanceof JSParameter && context.isEquivalentTo(resolved)) {
          replacementMap.put((JSReferenceExpression)element, "this.context");
        }
      }
      return true;
    });
    // The result is new source text for the whole element; the element itself is not modified.
    return ReactExtractComponentHandler.replaceOccurrences(elementToProcess, elementToProcess.getTextRange(), replacementMap.keySet(),
                                                           element -> replacementMap.get(element));
  }

  @Nullable
  public static JSBlockStatement findFunctionBlockBody(@Nullable JSFunction function) {
    return function == null ? null : function.getBlock();
  }


  /**
   * Copies the return type annotation text from the source function to the target, for example
   * onto the generated `render`. It does nothing when either side is not a function or the source
   * has no annotation.
   */
  public static void copyReturnType(@Nullable JSNamedElement owner,
                                    @Nullable JSNamedElement target) {
    if (!(owner instanceof JSFunction) || !(target instanceof JSFunction)) return;
    PsiElement returnTypeElement = ((JSFunction)owner).getReturnTypeElement();
    if (returnTypeElement != null) {
      JSRefactoringUtil.setFunctionReturnType((JSFunction)target, returnTypeElement.getText());
    }
  }

  /**
   * The target's export modifier is set to match the source, so it is removed from the class when
   * the original declaration was not exported.
   */
  public static void copyExportStatus(@NotNull JSNamedElement source,
                                      @NotNull JSAttributeListOwner target) {
    boolean isExported = source instanceof JSAttributeListOwner
                         && JSPsiImplUtils.hasModifier((JSAttributeListOwner)source, JSAttributeList.ModifierType.EXPORT);
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(target);
    wrapper.overrideModifier(JSAttributeList.ModifierType.EXPORT, isExported);
    wrapper.applyTo(target);
  }

  /**
   * Every failure in this handler is shown as an editor hint under the refactoring title rather
   * than as a dialog.
   */
  private static void showErrorHint(@NotNull Project project,
                                    @NotNull Editor editor, @NotNull String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_TITLE, null);
  }
}
