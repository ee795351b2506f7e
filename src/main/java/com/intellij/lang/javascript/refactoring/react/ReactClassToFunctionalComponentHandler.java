/*
 * Converts a React class component at the caret into a function component built from a code
 * template. isAvailable accepts only classes whose members are render, static fields and a
 * constructor that merely calls super, assigns state or declares functions; render and other
 * members must not touch this.state or this.setState, and the class must have no inheritors.
 * invoke finds the class and settles a name, then searches usages under a progress bar. That
 * search collects TypeScript type references and reports JSX usages with a ref attribute as
 * conflicts. doRefactoringInWriteAction expands the template, rewrites this.props and this.context
 * into parameters, appends leftover static fields as assignments, swaps the class for the
 * generated code and turns type references into typeof.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.react.JSXPropTypesUtil;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.inspections.JSArrowFunctionBracesCanBeRemovedInspection;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.react.extractComponent.ReactExtractComponentHandler;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.search.JSClassSearch;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only the editor-based invoke does any work; the element-array variant is a no-op.
 */
public class ReactClassToFunctionalComponentHandler implements RefactoringActionHandler {
  /**
   * Used as the command name, the conflict and error hint title and the name dialog title.
   */
  public static final String REFACTORING_TITLE = JSBundle.message("refactoring.react.class.to.functional.refactoring.title");
  /**
   * Fallback name for an anonymous class with no static fields, and the name returned without UI
   * in unit test mode.
   */
  private static final String DEFAULT_COMPONENT_NAME = "Component";

  /**
   * Returns true only for non-abstract classes that React recognises as class components and that
   * no other class extends. For example, a constructor holding `super(props); this.state = {}`
   * plus a render that reads this.props passes. Adding `this.setState(...)` inside render, or any
   * extra method, makes it fail.
   */
  public boolean isAvailable(@NotNull JSClass<?> clazz) {
    if (ReactXmlExtension.isAcceptableClassComponent(clazz) != ThreeState.YES) return false;
    if (JSPsiImplUtils.hasModifier(clazz, JSAttributeList.ModifierType.ABSTRACT)) return false;
    if (JSClassSearch.searchClassInheritors(clazz, false).findFirst() != null) return false;

    for (JSElement member : clazz.getMembers()) {
      // Members that are not JSElementBase have no JS context to check and are skipped without
      // rejecting the class.
      if (!(member instanceof JSElementBase)) continue;
      // Static fields are allowed because they are moved into the template or into `Name.field =
      // ...` assignments later; static methods are not skipped and fall through to the name check.
      if (((JSElementBase)member).getJSContext() == JSContext.STATIC && member instanceof JSField) continue;
      if (member instanceof JSFunction && ((JSFunction)member).isConstructor()) {
        if (!isTrivialConstructor((JSFunction)member)) return false;
      }
      else if (!StringUtil.equals(member.getName(), "render") || referencesState(member)) return false;
    }
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    // no-op
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    // Delegates to the three-argument overload, ignoring the data context.
    invoke(project, editor, file);
  }

  public void invoke(final @NotNull Project project, final @NotNull Editor editor, final @NotNull PsiFile file) {
    // The strict flag is false, so a caret on the class element itself counts; the innermost
    // enclosing class is chosen.
    JSClass clazz = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), JSClass.class, false);

    if (clazz == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(JSBundle.message("react.class.to.function.caret.at.class"));
      showErrorHint(project, editor, message);
      return;
    }

    // Stops when the file cannot be made writable.
    if (!JSRefactoringUtil.checkReadOnlyStatus(clazz, editor, REFACTORING_TITLE)) {
      return;
    }

    String introducedName = clazz.getName();
    List<JSField> staticFields = getStaticFields(clazz);
    if (StringUtil.isEmpty(introducedName)) {
      // create dialog to get name for anonymous class with static members
      if (staticFields.size() > 0) {
        introducedName = showNameDialog(project, clazz);
        if (StringUtil.isEmpty(introducedName)) return; // user canceled dialog
      }
      else {
        introducedName =  DEFAULT_COMPONENT_NAME;
      }
    }

    List<TypeScriptSingleType> typeUsages = new ArrayList<>();
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // The search runs in a read action on the progress thread; a false result means the user
    // cancelled, and nothing is changed.
    if (!ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> ReadAction.run(() -> {
      // gather and validate all usages
        SearchScope useScope = clazz.getUseScope();
        String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(clazz, false));

        ReferencesSearch.search(clazz, useScope).forEach(psiReference -> {
          PsiElement refElement = psiReference.getElement();

          // References like `let c: MyComp` are kept so they can become `typeof MyComp` after the
          // class is gone.
          if (refElement instanceof JSReferenceExpression && refElement.getParent() instanceof TypeScriptSingleType) {
            // gather type usages for later
            typeUsages.add((TypeScriptSingleType)refElement.getParent());
          }
          else if (refElement instanceof JSXmlLiteralExpression &&
                   ((JSXmlLiteralExpression)refElement).getAttribute("ref") != null) {
            // important conflict case - ref is used on JSX usage
            conflicts.putValue(refElement,
                               JSBundle.message("refactoring.react.class.to.functional.conflict.used.with.ref", elementDescription));
          }
        });
      }),
      JSBundle.message("javascript.refactoring.searching.usages"), true, project)) {
      return;
    }

    // Shows collected conflicts; false means the user chose not to proceed, so the write action is
    // skipped.
    if (!BaseRefactoringProcessor.processConflicts(project, conflicts)) return;

    // Effectively final copy so the write-action lambda can capture the possibly reassigned name.
    final String finalIntroducedName = introducedName;
    WriteCommandAction.runWriteCommandAction(project, REFACTORING_TITLE, null, () ->
      doRefactoringInWriteAction(finalIntroducedName, clazz, editor, staticFields, typeUsages));
  }

  private static void doRefactoringInWriteAction(@NotNull String introducedName,
                                                 @NotNull JSClass clazz,
                                                 @NotNull Editor editor,
                                                 @NotNull List<JSField> staticFields,
                                                 @NotNull List<TypeScriptSingleType> typeUsages) {
    // The dialect picks the template variant and decides whether propTypes is carried into the
    // template.
    boolean isTypedDialect = DialectDetector.hasFeature(clazz, JSLanguageFeature.TYPES);

    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(clazz.getProject());
    Properties properties = fileTemplateManager.getDefaultProperties();
    if (!StringUtil.isEmpty(introducedName)) {
      properties.setProperty("NAME", introducedName);
    }

    JSField propTypesField = findByName(staticFields, "propTypes");

    // In a typed dialect propTypes is not passed to the template, and because copyStaticFields
    // later filters it out too, it is dropped.
    if (!isTypedDialect && propTypesField != null && propTypesField.getInitializer() != null) {
      properties.setProperty("PROP_TYPES", propTypesField.getInitializer().getText());
    }
    JSField defaultPropsField = findByName(staticFields, "defaultProps");

    if (defaultPropsField != null && defaultPropsField.getInitializer() != null) {
      properties.setProperty("DEFAULT_PROPS", defaultPropsField.getInitializer().getText());
    }

    // Template expansion yields the new named element, or null; its containing file is a scratch
    // file whose other top-level entries are copied with it.
    String codeTemplateName = ReactExtractComponentHandler.getCodeTemplateName(ReactExtractComponentHandler.ComponentType.Function, isTypedDialect);
    JSNamedElement createdNamedElement = ReactExtractComponentHandler.expandTemplate(clazz, properties, codeTemplateName, JSNamedElement.class);
    PsiFile createdFile = createdNamedElement != null ? createdNamedElement.getContainingFile() : null;

    JSFunction createdFunction = JSPsiImplUtils.getPossibleFunction(createdNamedElement);
    // A block body is preferred; if the template is an expression-bodied arrow, its returned
    // expression is used instead.
    JSElement createdFunctionBody = ObjectUtils.coalesce(ReactFunctionalToClassComponentHandler.findFunctionBlockBody(createdFunction),
                                                         JSPsiImplUtils.tryGetArrowFunctionReturnExpression(createdFunction));
    JSParameterList createdFunctionParameterList = createdFunction != null ? createdFunction.getParameterList() : null;
    // Both the body and parameter list must exist in the template, otherwise an error hint names
    // the template instead of editing.
    if (createdFunctionBody != null && createdFunctionParameterList != null) {
      JSFunction renderMethod = clazz.findFunctionByNameAndKind("render", JSFunction.FunctionKind.SIMPLE);
      JSBlockStatement renderMethodBody = ReactFunctionalToClassComponentHandler.findFunctionBlockBody(renderMethod);
      // Non-null only when render's body is a single return, so the expression can fill an arrow's
      // expression body.
      JSExpression renderReturnExpression = JSArrowFunctionBracesCanBeRemovedInspection.getSingleExpression(renderMethodBody);
      String typedDialectPropsType = getPropsTypeFromClassGenericArgument(clazz);
      // Parameter names come from the template's first and second parameters, falling back to
      // "props" and "context".
      String propsParameterName = getParameterName(createdFunctionParameterList, 0, "props");
      String contextParameterName = getParameterName(createdFunctionParameterList, 1, "context");
      TypeScriptSingleType createdSfcTypeDeclaration = ReactFunctionalToClassComponentHandler.getSFCTypeDeclaration(createdNamedElement);

      if (createdNamedElement instanceof JSAttributeListOwner) {
        ReactFunctionalToClassComponentHandler.copyExportStatus(clazz, (JSAttributeListOwner)createdNamedElement);
      }
      ReactFunctionalToClassComponentHandler.copyReturnType(renderMethod, createdFunction);

      boolean hasSfcTypeDeclaration = createdSfcTypeDeclaration != null;
      // For example, an SFC annotation `React.FC` and a class `extends Component<MyProps>` give
      // `React.FC<MyProps>`.
      if (hasSfcTypeDeclaration && !StringUtil.isEmpty(typedDialectPropsType)) {
        String genericSfcText = createdSfcTypeDeclaration.getQualifiedTypeName() + "<" + typedDialectPropsType + ">";
        createdSfcTypeDeclaration.replace(JSPsiElementFactory.createTypeScriptType(genericSfcText, createdSfcTypeDeclaration));
      }

      // Set by processRenderMethod so that only parameters actually used by render appear in the
      // new signature.
      Ref<Boolean> hasProps = new Ref<>(Boolean.FALSE);
      Ref<Boolean> hasContext = new Ref<>(Boolean.FALSE);

      JSElement replacementPsi;
      // The expression path needs both an expression-bodied template and a single-return render;
      // otherwise the whole render block becomes the body.
      if (createdFunctionBody instanceof JSExpression && renderReturnExpression != null){
        String replacementText = processRenderMethod(renderReturnExpression, propsParameterName, contextParameterName,
                                                     hasProps, hasContext);

        // processRenderMethod yields null only for missing input, so "null" and "{}" are
        // placeholders for a missing render.
        replacementPsi = JSPsiElementFactory.createJSExpression(ObjectUtils.coalesce(replacementText, "null"), clazz);
      }
      else {
        String replacementText = processRenderMethod(renderMethodBody, propsParameterName, contextParameterName,
                                                     hasProps, hasContext);

        replacementPsi = JSPsiElementFactory.createJSStatement(ObjectUtils.coalesce(replacementText, "{}"), clazz,
                                                               JSBlockStatement.class);
      }
      createdFunctionBody.replace(replacementPsi);
      // For example, a typed class whose render reads only this.props.title, with no SFC
      // annotation, gets `(props: MyProps)`; the type is omitted when the SFC generic already
      // carries it.
      createdFunctionParameterList.replace(createParameterList(hasProps.get() == Boolean.TRUE ? propsParameterName : null,
                                                               !hasSfcTypeDeclaration ? typedDialectPropsType : null,
                                                               hasContext.get() == Boolean.TRUE ? contextParameterName : null,
                                                               createdFunction));

      // propTypes and defaultProps are excluded because they were either placed into the template
      // or deliberately dropped.
      copyStaticFields(introducedName, createdFile, ContainerUtil.filter(staticFields, field -> field != defaultPropsField &&
                                                                 field != propTypesField));

      // Runs after copyStaticFields so the appended assignments travel from the template file
      // together with the function.
      PsiElement resultElement = expressionAwareReplace(clazz, createdFile, createdNamedElement);
      moveCaretToElement(editor, resultElement);

      // Reformatting and import optimisation work on the inserted element, so they must follow the
      // replacement.
      FormatFixer.create(resultElement, FormatFixer.Mode.Reformat).fixFormat();
      ES6CreateImportUtil.optimizeImports(resultElement);

      for (TypeScriptSingleType typeUsage : typeUsages) {
        // will use static (group of functions) instead of component
        typeUsage.replace(JSChangeUtil.createTypeScriptType("typeof " + typeUsage.getText(), typeUsage));
      }
    }
    else {
      String message = JSBundle.message("refactoring.react.could.not.find.in.template", introducedName, codeTemplateName);
      showErrorHint(clazz.getProject(), editor, message);
    }
  }

  /**
   * Fields without an initializer are dropped. Inside an initializer `this` is replaced by the
   * component name, so `static b = this.a` becomes `Name.b=Name.a`. This edits the class's own
   * initializer in place, and the class is replaced afterwards.
   */
  private static void copyStaticFields(@NotNull String introducedName,
                                       @NotNull PsiFile createdFile,
                                       @NotNull List<JSField> fields) {
    for (JSField field : fields) {
      JSExpression initializer = field.getInitializer();
      if (initializer == null) continue;

      // move all fields

      SyntaxTraverser.psiTraverser(initializer)
        .filter(JSThisExpression.class)
        .forEach(thisExpr -> thisExpr.replace(JSPsiElementFactory.createJSExpression(introducedName, initializer)));

      // The doc comment is looked up on the original field so it can be moved onto the new
      // assignment statement.
      PsiComment docComment = JSDocumentationUtils.findDocComment(field);

      JSStatement statement = JSPsiElementFactory.createJSStatement(introducedName + "." + field.getName() + "=" + initializer.getText(), field);
      // add inserts a copy; the returned element is the one in the file, which is where the doc
      // comment must go.
      statement = (JSStatement)createdFile.add(statement);
      // move jsdoc to statement
      JSDocumentationUtils.moveJSDoc(docComment, statement);
    }
  }

  /**
   * Returns the first field with that name in source order, or null when absent.
   */
  private static @Nullable JSField findByName(@NotNull List<JSField> staticFields, @NotNull String property) {
    return ContainerUtil.find(staticFields, item -> StringUtil.equals(item.getName(), property));
  }

  /**
   * When the class is an expression under `export default`, it becomes `export default function
   * ...` and extra template entities are added after the export. With a single-entity template,
   * the expression is swapped inline. Otherwise the whole template is inserted before the
   * enclosing statement and the expression is replaced by a reference to the new name.
   * Declarations go through replaceSourceElement.
   */
  public static @NotNull PsiElement expressionAwareReplace(@NotNull JSNamedElement toReplace,
                                                           @NotNull PsiFile createdFile,
                                                           @NotNull JSNamedElement createdDeclaration) {
    // Counts top-level source elements and comments; more than one means the template brings
    // helpers or comments besides the declaration.
    boolean templateHasMultipleTopLevelEntities = getFileLevelEntitiesCount(createdFile) > 1;
    boolean declarationCanBeConvertedToExpression = createdDeclaration instanceof JSFunctionDeclaration ||
                                                    createdDeclaration instanceof JSClass;
    PsiComment docComment = JSDocumentationUtils.findDocComment(toReplace);
    if (toReplace instanceof JSExpression) {
      final JSSourceElement sourceElement = PsiTreeUtil.getParentOfType(toReplace, JSSourceElement.class);
      assert sourceElement != null;///we always replace inside some source element
      if (declarationCanBeConvertedToExpression) {
        // source element is convertable to expression, try to use short form if possible
        if (toReplace.getParent() instanceof ES6ExportDefaultAssignment) {
          // convert to `export default function() {}` or `export default class {}`
          PsiElement result = toReplace.replace(convertToExpression(createdDeclaration));
          if (templateHasMultipleTopLevelEntities) {
            // The declaration is deleted from the template file first, so the following range copy
            // adds only the other entities.
            createdDeclaration.delete();
            JSChangeUtil.doAddRangeAfter(sourceElement.getParent(),
                                         createdFile.getFirstChild(),
                                         createdFile.getLastChild(),
                                         sourceElement);
          }
          return result;
        } else if (!templateHasMultipleTopLevelEntities) {
          // template has a single top-level entity, so just inline it as expression
          // source element is class or function expression
          JSExpression expression = convertToExpression(createdDeclaration);
          PsiElement result = toReplace.replace(expression);
          JSDocumentationUtils.moveJSDoc(docComment, result);
          return result;
        }
      }

      // add the template declaration before the source element
      PsiElement jsDocTarget = createdDeclaration instanceof JSVariable ? createdDeclaration.getParent() : createdDeclaration;
      JSDocumentationUtils.moveJSDoc(docComment, jsDocTarget);

      JSChangeUtil.doAddRangeBefore(sourceElement.getParent(),
                                    createdFile.getFirstChild(),
                                    createdFile.getLastChild(),
                                    sourceElement);

      // replace initial expression with reference to newly created declaration
      return toReplace.replace(createReferenceTo(createdDeclaration));
    }

    // toReplace is a declaration, replace its enclosing source element
    return replaceSourceElement(toReplace, createdDeclaration, createdFile, docComment);
  }

  /**
   * Used to decide whether anything besides the main declaration must be copied out of the
   * template file.
   */
  private static int getFileLevelEntitiesCount(@NotNull PsiFile createdFile) {
    return (int)Arrays.stream(createdFile.getChildren()).filter(JSChangeUtil::isSourceElementOrComment).count();
  }

  public static void moveCaretToElement(@NotNull Editor editor, @NotNull PsiElement element) {
    editor.getCaretModel().moveToOffset(element.getTextOffset());
  }

  /**
   * Reparses the declaration's text as an expression, so `function Foo(props) {...}` becomes a
   * function expression.
   */
  private static JSExpression convertToExpression(@NotNull JSNamedElement declaration) {
    assert declaration instanceof JSFunctionDeclaration || declaration instanceof JSClass;
    return JSPsiElementFactory.createJSExpression(declaration.getText(), declaration, JSExpression.class);
  }

  /**
   * The declaration must be named, since the replaced expression refers to it by that name.
   */
  private static JSReferenceExpression createReferenceTo(@NotNull JSNamedElement createdDeclaration) {
    String name = createdDeclaration.getName();
    assert name != null;
    return JSPsiElementFactory.createJSExpression(name, createdDeclaration, JSReferenceExpression.class);
  }

  /**
   * Replaces the statement holding the class with the template's statement holding the new
   * declaration. The declaration is then removed from the template so only the remaining top-level
   * entries are added after the result. For a var statement the first variable is returned, so the
   * caret lands on it.
   */
  private static @NotNull PsiElement replaceSourceElement(@NotNull PsiElement toReplace,
                                                             @NotNull JSNamedElement createdDeclaration,
                                                             @NotNull PsiFile createdFile,
                                                             @Nullable PsiComment docComment) {
    JSSourceElement sourceElementToReplace = PsiTreeUtil.getParentOfType(toReplace, JSSourceElement.class, false);
    JSSourceElement createdSourceElement = PsiTreeUtil.getParentOfType(createdDeclaration, JSSourceElement.class, false);
    assert sourceElementToReplace != null && createdSourceElement != null;
    PsiElement resultDeclaration = sourceElementToReplace.replace(createdSourceElement);
    PsiElement jsDocTarget = resultDeclaration instanceof JSVariable ? resultDeclaration.getParent() : resultDeclaration;

    JSDocumentationUtils.moveJSDoc(docComment, jsDocTarget);

    createdDeclaration.delete();
    // add other statements to replaced statement location
    if (getFileLevelEntitiesCount(createdFile) > 0) {
      JSChangeUtil.doAddRangeAfter(resultDeclaration.getParent(),
                                   createdFile.getFirstChild(),
                                   createdFile.getLastChild(),
                                   resultDeclaration);
    }

    return resultDeclaration instanceof JSVarStatement ? ((JSVarStatement)resultDeclaration).getVariables()[0] : resultDeclaration;
  }

  /**
   * Static assignments are emitted in this order, so they appear in the same order as in the
   * class.
   */
  private static @NotNull List<JSField> getStaticFields(@NotNull JSClass jsClass) {
    // preserve order of static fields
    return Arrays.stream(jsClass.getFields())
      .filter(field -> field.getJSContext() == JSContext.STATIC)
      .sorted(Comparator.comparingInt(PsiElement::getTextOffset))
      .collect(Collectors.toList());
  }

  /**
   * For `class A extends Component<Props>` this gives "Props"; null when the class has no generic
   * props argument.
   */
  private static @Nullable String getPropsTypeFromClassGenericArgument(@NotNull JSClass clazz) {
    JSTypeDeclaration genericArgument = JSXPropTypesUtil.getClassComponentGenericDeclaration(clazz, false);
    return genericArgument != null ? genericArgument.getText() : null;
  }

  /**
   * Builds the text and parses it as a dummy function to get a real parameter list. For example
   * ("props", "P", "context") gives `(props: P, context)` and all nulls give `()`. A type without
   * a props name is ignored.
   */
  private static @NotNull JSParameterList createParameterList(@Nullable String propsParameterName,
                                                              @Nullable String propsTypeText,
                                                              @Nullable String contextParameterName,
                                                              @NotNull PsiElement context) {
    StringBuilder text = new StringBuilder("(");
    if (!StringUtil.isEmpty(propsParameterName)) {
      text.append(propsParameterName);
      if (!StringUtil.isEmpty(propsTypeText)) {
        text.append(": ").append(propsTypeText);
      }
    }
    if (!StringUtil.isEmpty(contextParameterName)) {
      text.append(", ").append(contextParameterName);
    }
    text.append(")");

    JSFunction function = JSPsiElementFactory.createJSSourceElement("function dummy" + text + "{}", context, JSFunction.class);
    return Objects.requireNonNull(function.getParameterList());
  }

  /**
   * Collects every this.props and this.context reference, sets the matching flag, and returns the
   * element text with those references renamed. For example `this.props.title` becomes
   * `props.title`, while other this-qualified members stay as they are.
   */
  private static @Nullable String processRenderMethod(@Nullable JSElement toProcess,
                                                      @NotNull String propsParameterName,
                                                      @NotNull String contextParameterName,
                                                      @NotNull Ref<Boolean> hasProps,
                                                      @NotNull Ref<Boolean> hasContext) {
    if (toProcess == null) return null;

    Map<JSReferenceExpression, String> referencesToReplace = new HashMap<>();

    // find 'this.props' or 'this.context' references
    processThisReferences(toProcess, element -> {
      if (StringUtil.equals(element.getReferenceName(), "props")) {
        referencesToReplace.put(element, propsParameterName);
        hasProps.set(Boolean.TRUE);
      }
      else if (StringUtil.equals(element.getReferenceName(), "context")) {
        referencesToReplace.put(element, contextParameterName);
        hasContext.set(Boolean.TRUE);
      }
      return true;
    });

    // replace 'this.props' and 'this.context' references
    return ReactExtractComponentHandler.replaceOccurrences(toProcess, toProcess.getTextRange(), referencesToReplace.keySet(),
                                                         expression -> ObjectUtils.assertNotNull(referencesToReplace.get(expression)));
  }

  /**
   * True when any this.state or this.setState reference exists, because the processor returning
   * false stops the walk and makes processThisReferences return false.
   */
  private static boolean referencesState(@NotNull JSElement member) {
    // validate that state is not used
    return !processThisReferences(member, element -> !StringUtil.equals(element.getReferenceName(), "state") &&
                                                     !StringUtil.equals(element.getReferenceName(), "setState"));
  }

  /**
   * Visits each reference whose qualifier is `this`, skipping others, and returns false as soon as
   * the processor returns false.
   */
  private static boolean processThisReferences(@NotNull JSElement member,
                                               @NotNull Processor<JSReferenceExpression> processor) {
    return PsiTreeUtil.processElements(member, element -> {
        if (element instanceof JSReferenceExpression) {
          JSReferenceExpression referenceExpression = (JSReferenceExpression)element;
          return !(referenceExpression.getQualifier() instanceof JSThisExpression) || processor.process(referenceExpression);
        }
        return true;
    });
  }

  /**
   * For a template `(p) => ...`, index 0 gives "p" and index 1 has no parameter, so it gives the
   * default.
   */
  private static @NotNull String getParameterName(@NotNull JSParameterList createdFunctionParameters, int index, String defaultName) {
    JSParameterListElement[] parameters = createdFunctionParameters.getParameters();
    String name = parameters.length > index ? parameters[index].getName() : null;
    return !StringUtil.isEmpty(name) ? name : defaultName;
  }

  /**
   * A constructor without a block counts as trivial. Any statement other than a nested function, a
   * super call or a state assignment, such as `this.f = this.f.bind(this)`, makes it non-trivial.
   */
  private static boolean isTrivialConstructor(@NotNull JSFunction member) {
    JSBlockStatement block = member.getBlock();
    if (block == null) return true;

    JSSourceElement[] statementListItems = block.getStatementListItems();

    // allow only nested functions, super calls and state assignment in constructor
    for(JSSourceElement item: statementListItems) {
      if (item instanceof JSFunction) continue;
      if (isSuperCall(item)) continue;
      if (isStateAssignment(item)) continue;
      return false;
    }
    return true;
  }

  /**
   * Only the assigned name is checked, so both `this.state = {}` and a bare `state = {}` match.
   */
  private static boolean isStateAssignment(@NotNull JSSourceElement item) {
    if (!(item instanceof JSExpressionStatement)) return false;
    JSExpression expression = ((JSExpressionStatement)item).getExpression();
    if (!(expression instanceof JSAssignmentExpression)) return false;
    JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)expression).getDefinitionExpression();
    return definitionExpression != null && StringUtil.equals(definitionExpression.getName(), "state");
  }

  /**
   * Matches a statement such as `super(props)`, where the callee is the super expression itself.
   */
  private static boolean isSuperCall(@NotNull JSSourceElement item) {
    if (!(item instanceof JSExpressionStatement)) return false;
    JSExpression expression = ((JSExpressionStatement)item).getExpression();
    return expression instanceof JSCallExpression && ((JSCallExpression)expression).getMethodExpression() instanceof JSSuperExpression;
  }

  /**
   * In unit test mode the default name is returned with no UI. Otherwise the validator checks
   * names against the class's use-scope element or its file. A null result means the dialog was
   * cancelled.
   */
  public static @Nullable String showNameDialog(@NotNull Project project, @NotNull JSNamedElement elementForName) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return DEFAULT_COMPONENT_NAME;
    }
    else {
      PsiElement scope = ObjectUtils.coalesce(JSUseScopeProvider.getUseScopeElement(elementForName), elementForName.getContainingFile());
      InputValidatorEx nameValidator = ReactExtractComponentHandler.createNameValidator(scope);
      return Messages.showInputDialog(project, "Component Name:", REFACTORING_TITLE, Messages.getQuestionIcon(), null, nameValidator);
    }
  }

  /**
   * Shows the message as an editor hint titled with the refactoring name.
   */
  private static void showErrorHint(@NotNull Project project, @NotNull Editor editor, String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_TITLE, null);
  }
}
