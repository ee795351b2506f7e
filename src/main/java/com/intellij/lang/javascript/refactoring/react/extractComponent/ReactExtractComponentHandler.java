/*
 * Extracts a selected JSX expression into a new React component and replaces the selection with a
 * usage tag that passes the component its props. invoke finds the JSX literal under the selection,
 * the enclosing component and the export scope, then asks for a name and component type, from a
 * dialog or, in unit tests, from the data context. buildPropsAndReplacement walks the expression,
 * turns each context-dependent subexpression into a prop and rewrites it as a props access to form
 * the new component's body. Inside one write command, addDeclarations expands a code template,
 * inserts it above the enclosing top-level statement, adds needed imports and reformats it, and
 * then the selection is replaced. Typed dialects describe props with an object type literal, while
 * plain JavaScript gets PropTypes through an import of prop-types.
 */
package com.intellij.lang.javascript.refactoring.react.extractComponent;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.JSXPropTypesUtil;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.javascript.refactoring.introduce.JSIntroducedExpressionUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMemberUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.NotNullFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactExtractComponentHandler implements RefactoringActionHandler {
  public final static String HELP_ID = "javascript.refactoring.extractComponent";
  public static final String REFACTORING_TITLE = JSBundle.message("refactoring.extract.react.component.title");
  public static final DataKey<String> TEST_NAME_KEY = DataKey.create("javascript.refactoring.extractComponent.test.name");
  /**
   * Read only by getUserSettings in unit test mode, together with TEST_NAME_KEY, in place of the
   * dialog.
   */
  public static final DataKey<ComponentType>
    TEST_COMPONENT_TYPE_KEY = DataKey.create("javascript.refactoring.extractComponent.test.component.type");
  /**
   * Key under which setLastComponentType stores, and getLastComponentType reads, the last chosen
   * component type.
   */
  public static final String COMPONENT_TYPE_PROPERTY_KEY = "javascript.refactoring.extractComponent.property.key";
  private static final String PROP_TYPES_NAMESPACE = "PropTypes";
  /**
   * Names of the variables placed into the template Properties by addDeclarations; HAS_PROPS is
   * set only when there is at least one prop, and PROP_TYPES only when the prop types text is
   * non-empty.
   */
  public static final String NAME_TEMPLATE_PROPERTY = "NAME";
  private static final String BODY_TEMPLATE_PROPERTY = "COMPONENT_BODY";
  public static final String PROP_TYPES_TEMPLATE_PROPERTY = "PROP_TYPES";
  public static final String DEFAULT_PROPS_TEMPLATE_PROPERTY = "DEFAULT_PROPS";
  public static final String HAS_PROPS_TEMPLATE_PROPERTY = "HAS_PROPS";
  /**
   * Sorts by descending start offset so that replaceOccurrences edits its StringBuilder from the
   * end backwards; replacing an earlier range first would shift the offsets of every later one.
   */
  private static final Comparator<PsiElement> REVERSE_RANGE_COMPARATOR =
    Comparator.<PsiElement>comparingInt(t -> t.getTextRange().getStartOffset()).reversed();

  /**
   * Available exactly when getSourceExpression finds a JSX literal in the selection.
   */
  public boolean isAvailable(@NotNull Editor editor,
                             @NotNull PsiFile file) {
    return getSourceExpression(editor, file) != null;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiElement[] elements,
                     DataContext dataContext) {

  }

  @Override
  public void invoke(@NotNull Project project,
                     Editor editor,
                     PsiFile file,
                     DataContext dataContext) {
    Pair<JSXmlLiteralExpression, TextRange> sourceExpressionDescriptor = getSourceExpression(editor, file);
    if (sourceExpressionDescriptor == null) {
      error(project, editor, JSBundle.message("refactoring.extract.react.component.no.expression"));
      return;
    }
    JSExpression sourceExpression = sourceExpressionDescriptor.first;
    if (!JSRefactoringUtil.checkReadOnlyStatus(sourceExpression, editor, REFACTORING_TITLE)) {
      return;
    }
    // Null when no enclosing class or function counts as a component; isContextDependant then
    // cannot match parameters of a function component.
    JSPsiElementBase sourceComponent = getContainingComponent(sourceExpression);
    JSElement introductionScope = getIntroductionScope(sourceExpression);
    // findFirstParent starts at the expression itself, so this is the ancestor that is a direct
    // child of the scope, i.e. the top-level statement that contains the selection.
    PsiElement parent = PsiTreeUtil.findFirstParent(sourceExpression, element -> element.getParent() == introductionScope);
    if (introductionScope == null || parent == null) {
      error(project, editor, JSBundle.message("refactoring.extract.react.component.no.scope"));
      return;
    }
    // Taking the leading comment as the anchor puts the new declaration above any comment attached
    // to that statement instead of between the comment and the statement.
    PsiElement anchorBefore = JSPsiImplUtils.findLeadingCommentOrSelf(parent);
    // Null means the dialog was cancelled, and nothing is changed.
    Pair<String, ComponentType> userSettings = getUserSettings(introductionScope, dataContext);
    if (userSettings == null) {
      return;
    }
    ComponentType type = userSettings.second;
    String name = userSettings.first;
    // Computed before the write action; result.second is the text of the new component's body.
    Pair<Collection<Prop>, String> result = buildPropsAndReplacement(sourceExpressionDescriptor, sourceComponent, introductionScope, type);
    Collection<Prop> props = result.first;
    ComponentToExtract component = new ComponentToExtract(name, props, type);
    // The replacer is built from the descriptor before any PSI is modified, so the ranges it holds
    // still match the tree.
    JSIntroducedExpressionUtil.Replacer replacer = JSIntroducedExpressionUtil.createReplacer(sourceExpressionDescriptor);
    // For one prop named item with value this.state.item this gives <NewComponent
    // item={this.state.item}/>; a key prop is passed the same way, as key={...}.
    String usageReplacementText = String.format("<%s %s/>", component.name, StringUtil.join(props, prop -> prop.name + "={" + prop.value + "}", ""));
    // Declarations are added before the selection is replaced, and both edits form a single
    // undoable command.
    WriteCommandAction.runWriteCommandAction(sourceExpression.getProject(), REFACTORING_TITLE, null, () -> {
      addDeclarations(component, editor, anchorBefore, result.second);
      JSExpression replacementExpression = JSChangeUtil.createExpressionPsiWithContext(usageReplacementText, sourceExpression, JSExpression.class);
      assert replacementExpression != null;
      replacer.replaceExpression(replacementExpression);
    }, PsiFile.EMPTY_ARRAY);

  }

  /**
   * Returns the chosen name and type, or null when the dialog is cancelled; the dialog proposes
   * NewComponent and validates input with createNameValidator.
   */
  @Nullable
  private static Pair<String, ComponentType> getUserSettings(@NotNull JSElement introductionScope,
                                                             @NotNull DataContext dataContext) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return Pair.create(dataContext.getData(TEST_NAME_KEY), dataContext.getData(TEST_COMPONENT_TYPE_KEY));
    }
    InputValidatorEx inputValidator = createNameValidator(introductionScope);
    ReactExtractComponentDialog dialog = new ReactExtractComponentDialog(introductionScope.getProject(), inputValidator, "NewComponent");
    if (!dialog.showAndGet()) return null;
    return Pair.create(dialog.getSelectedName(), dialog.getSelectedType());
  }

  /**
   * Rejects strings that are not identifiers and names already declared in the scope, reporting
   * only the first clash; canClose always returns true, so checkInput is what blocks a bad name.
   */
  @NotNull
  public static InputValidatorEx createNameValidator(@NotNull PsiElement introductionScope) {
    return new InputValidatorEx() {
      @Override
      public @Nullable String getErrorText(String inputString) {
        boolean isIdentifier = JSNamesValidation.isIdentifier(inputString, introductionScope);
        if (!isIdentifier) return JSBundle.message("invalid.identifier.value.0", inputString);
        List<PsiElement> existing = JSRefactoringUtil.findExistingInScope(inputString, introductionScope, false);
        if (!existing.isEmpty()) {
          return JSRefactoringUtil.getMemberAlreadyExistsMessage(existing.get(0));
        }
        return null;
      }

      @Override
      public boolean checkInput(String inputString) {
        return getErrorText(inputString) == null;
      }

      @Override
      public boolean canClose(String inputString) {
        return true;
      }
    };
  }

  /**
   * Finds the nearest ancestor, starting with the expression itself, that is a class judged a
   * React class component with certainty (YES), or a function whose signature and name both match
   * a function component; returns null if none.
   */
  @Nullable
  private static JSPsiElementBase getContainingComponent(@Nullable JSExpression sourceExpression) {
    return (JSPsiElementBase)PsiTreeUtil.findFirstParent(sourceExpression, parent -> {
      if (parent instanceof JSClass && ReactXmlExtension.isAcceptableClassComponent((JSClass)parent) == ThreeState.YES) return true;
      if (parent instanceof JSFunction && ReactXmlExtension.isFunctionComponentBySignature((JSFunction)parent) &&
          ReactXmlExtension.isComponentName(((JSFunction)parent).getName())) {
        return true;
      }
      return false;
    });
  }

  @Nullable
  private static JSElement getIntroductionScope(@Nullable JSExpression sourceExpression) {
    return sourceExpression != null ? ES6PsiUtil.getExportScope(sourceExpression) : null;
  }

  /**
   * With several candidates it picks the first JSX literal whose range is null, meaning the whole
   * literal; with one candidate that candidate must itself be a JSX literal. A non-null range
   * marks a sub-range of the literal, which buildPropsAndReplacement later wraps in a fragment.
   */
  @Nullable
  private static Pair<JSXmlLiteralExpression, TextRange> getSourceExpression(@NotNull Editor editor,
                                                                             @NotNull PsiFile file) {
    int selectionStart = editor.getSelectionModel().getSelectionStart();
    int selectionEnd = editor.getSelectionModel().getSelectionEnd();
    List<Pair<JSExpression, TextRange>> expressionCandidates =
      JSIntroducedExpressionUtil.findExpressionsInRange(file, selectionStart, selectionEnd);
    if (expressionCandidates == null || expressionCandidates.isEmpty()) return null;
    Pair<JSExpression, TextRange> candidate =
      expressionCandidates.size() > 1
      ? ContainerUtil.find(expressionCandidates, t -> t.first instanceof JSXmlLiteralExpression && t.second == null)
      : expressionCandidates.get(0);
    if (candidate != null && candidate.first instanceof JSXmlLiteralExpression) {
      return Pair.create((JSXmlLiteralExpression)candidate.first, candidate.second);
    }
    return null;
  }

  /**
   * Walks the JSX literal, mapping each context-dependent subexpression inside the processed range
   * to a Prop, then rewrites those subexpressions as props accesses; returns the distinct props in
   * source order and the body text.
   */
  @NotNull
  private static Pair<Collection<Prop>, String> buildPropsAndReplacement(@NotNull Pair<JSXmlLiteralExpression, TextRange> expressionDescriptor,
                                                                         @Nullable JSPsiElementBase sourceComponent,
                                                                         @NotNull PsiElement introductionScope,
                                                                         @NotNull ComponentType componentType) {
    JSXmlLiteralExpression sourceExpression = expressionDescriptor.first;
    TextRange rangeToProcess = expressionDescriptor.second != null ? expressionDescriptor.second : sourceExpression.getTextRange();
    // Holds the prop made from a key attribute, so that the attribute can be dropped from the body
    // while its value is still passed at the usage site.
    Ref<Prop> keyProp = new Ref<>();
    // LinkedHashMap keeps visit order, so the prop list and the usage tag follow source order.
    Map<PsiElement, Prop> expressionToProp = new LinkedHashMap<>();
    // Occurrences with identical text share a single Prop; two uses of this.state.x become one
    // prop referenced twice.
    HashMap<String, Prop> textToProp = new HashMap<>();
    // Names already taken, filled by propFromExpression so that each new prop gets a unique name.
    HashSet<String> propNames = new HashSet<>();
    sourceExpression.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
        // For key={expr} the whole XmlAttribute is mapped to the prop, so replaceOccurrences
        // removes the entire attribute; its content is not visited further.
        if (embeddedContent.getParent() instanceof XmlAttributeValue &&
            embeddedContent.getParent().getParent() instanceof XmlAttribute &&
            StringUtil.equals("key", ((XmlAttribute)embeddedContent.getParent().getParent()).getName())) {
          JSExpression expression = PsiTreeUtil.findChildOfType(embeddedContent, JSExpression.class);
          if (expression != null) {
            Prop prop = new Prop("key", null, expression.getText());
            expressionToProp.put(embeddedContent.getParent().getParent(), prop);
            keyProp.set(prop);
          }
        }
        else {
          super.visitJSEmbeddedContent(embeddedContent);
        }

      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // Nodes outside the processed range are skipped, and their children are not visited
        // either.
        if (!rangeToProcess.contains(node.getTextRange())) return;
        // A context-dependent reference is lifted whole; otherwise the walk descends into it,
        // where for example its qualifier may still be context-dependent.
        if (isContextDependant(node, sourceComponent, introductionScope)) {
          processPropCandidate(node);
        }
        else {
          super.visitJSReferenceExpression(node);
        }
      }

      @Override
      public void visitJSThisExpression(JSThisExpression node) {
        if (!rangeToProcess.contains(node.getTextRange())) return;
        // Any this in range becomes a prop.
        processPropCandidate(node);
      }

      @Override
      public void visitJSCallExpression(JSCallExpression node) {
        if (!rangeToProcess.contains(node.getTextRange())) return;
        JSExpression[] arguments = node.getArguments();
        JSReferenceExpression methodExpression = ObjectUtils.tryCast(node.getMethodExpression(), JSReferenceExpression.class);
        // A call is lifted whole when it passes this as an argument or calls a context-dependent
        // method, e.g. this.handleClick(x).
        if (ContainerUtil.or(arguments, expression -> expression instanceof JSThisExpression) ||
            (methodExpression != null && isContextDependant(methodExpression, sourceComponent, introductionScope))) {
          processPropCandidate(node);
        }
        else {
          super.visitJSCallExpression(node);
        }
      }

      @Override
      public void visitJSFunctionExpression(JSFunctionExpression node) {
        if (!rangeToProcess.contains(node.getTextRange())) return;
        // Any function expression in range is lifted whole, without visiting its body.
        processPropCandidate(node);
      }

      // Reuses the Prop created earlier for identical text, or creates a new one, and maps this
      // node to it.
      private void processPropCandidate(@NotNull JSExpression node) {
        Prop prop = textToProp.get(node.getText());
        if (prop == null) {
          prop = propFromExpression(node, propNames);
          textToProp.put(node.getText(), prop);
        }
        expressionToProp.put(node, prop);
      }
    });
    // The key attribute becomes an empty string; other props become this.props.name for class
    // components and props.name for function components, and a shorthand property {x} becomes x:
    // props.x so that the object key is kept.
    String result = replaceOccurrences(sourceExpression, rangeToProcess, expressionToProp.keySet(), element -> {
      Prop prop = expressionToProp.get(element);
      if (!keyProp.isNull() && prop == keyProp.get()) return "";
      String text = (componentType != ComponentType.Function ? "this." : "") + "props" + "." + prop.name;
      if (element.getParent() instanceof ES6Property) {
        ES6Property property = (ES6Property)element.getParent();
        if (property.isShorthanded()) return property.getName() + ": " + text;
      }
      return text;
    });
    // distinct is needed because several elements can map to the same Prop instance.
    List<Prop> resultProps = expressionToProp.values().stream().distinct().collect(Collectors.toList());
    // A partial selection is wrapped in a fragment, with newlines around it when the body spans
    // several lines, so that several sibling children form one expression.
    String replacementText = expressionDescriptor.second == null ? result: "<>"+(StringUtil.contains(result, "\n") ? "\n"+result+"\n" : result)+"</>";
    return Pair.create(resultProps, replacementText);
  }


  /**
   * Copies the text of textRange out of toProcess, then replaces each element with the text
   * produced for it, last element first. textRange must lie inside toProcess and every element
   * inside textRange, without overlaps. Example: toProcess starts at 100 and textRange is
   * [110,130), so the fragment is relative range [10,30); an element at [115,120) maps to [5,10)
   * in the fragment.
   */
  @NotNull
  public static <T extends PsiElement> String replaceOccurrences(@NotNull JSElement toProcess,
                                                                 @NotNull TextRange textRange,
                                                                 @NotNull Collection<? extends T> expressionsToReplace,
                                                                 @NotNull NotNullFunction<? super T, String> getReplacementText) {
    TextRange expressionRelativeRange = textRange.shiftLeft(toProcess.getTextRange().getStartOffset());
    StringBuilder result = new StringBuilder(expressionRelativeRange.substring(toProcess.getText()));
    for (T entry : ContainerUtil.sorted(expressionsToReplace, REVERSE_RANGE_COMPARATOR)) {
      TextRange rangeInFragment = entry.getTextRange().shiftLeft(textRange.getStartOffset());
      result.replace(rangeInFragment.getStartOffset(), rangeInFragment.getEndOffset(), getReplacementText.fun(entry));
    }
    return result.toString();
  }


  /**
   * Decides whether a reference depends on the component or on local scope and so must be passed
   * in as a prop. It is true for unresolved or locally defined unqualified names, for anything
   * qualified by this or super, for members of this.props or this.state, for members of a function
   * component's parameter such as props.x, and for non-static, private or protected members
   * reached through the enclosing class's name.
   */
  private static boolean isContextDependant(@NotNull JSReferenceExpression referenceExpression,
                                            @Nullable JSPsiElementBase sourceComponent,
                                            @NotNull PsiElement introductionScope) {
    JSExpression qualifier = referenceExpression.getQualifier();
    if (qualifier == null) {
      List<PsiElement> resolveResults = JSResolveResult.toElements(referenceExpression.multiResolve(false));
      // An unresolved name is treated as dependent, so it is passed in instead of being left
      // dangling in the new component.
      return resolveResults.isEmpty() || ContainerUtil.or(resolveResults, e -> isLocallyDefined(introductionScope, e));
    }
    if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) return true;
    if (isThisMemberAccess(qualifier, "props") || isThisMemberAccess(qualifier, "state")) return true;
    if (qualifier instanceof JSReferenceExpression && ((JSReferenceExpression)qualifier).getQualifier() == null) {
      List<PsiElement> qualifierResolveResults = JSResolveResult.toElements(((JSReferenceExpression)qualifier).multiResolve(false));
      // Covers props.x inside a function component whose parameter is props.
      if (sourceComponent instanceof JSFunction && ContainerUtil.or(qualifierResolveResults, qualifierResolve ->
        qualifierResolve instanceof JSParameter &&
        sourceComponent.isEquivalentTo(((JSParameter)qualifierResolve).getDeclaringFunction()))) {
        return true;
      }
      // ClassName.member inside that class counts only when the member is not static or is private
      // or protected.
      JSClass contextClass = JSResolveUtil.getClassOfContext(referenceExpression);
      if (contextClass != null && isStaticClassAccess(qualifierResolveResults, contextClass)) {
        for (PsiElement resolved : JSResolveResult.toElements(referenceExpression.multiResolve(false))) {
          if (!(resolved instanceof JSPsiElementBase)) continue;
          if (((JSPsiElementBase)resolved).getJSContext() != JSContext.STATIC) return true;
          JSAttributeList.AccessType accessType = ((JSPsiElementBase)resolved).getAccessType();
          if (accessType == JSAttributeList.AccessType.PRIVATE ||
              accessType == JSAttributeList.AccessType.PROTECTED) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * True only when the declaration's use scope lies strictly inside the introduction scope; a
   * declaration whose use scope is the scope itself is visible to the new component and is not
   * treated as local.
   */
  private static boolean isLocallyDefined(@NotNull PsiElement introductionScope, @Nullable PsiElement resolved) {
    if (!(resolved instanceof JSNamedElement)) return false;
    PsiElement declarationScope = JSUseScopeProvider.getUseScopeElement((JSNamedElement)resolved);
    return declarationScope != null && PsiTreeUtil.isAncestor(introductionScope, declarationScope, true);
  }

  private static boolean isStaticClassAccess(@NotNull List<PsiElement> qualifierResolveResults,
                                             @NotNull JSClass contextClass) {
    return ContainerUtil.or(qualifierResolveResults, e -> contextClass.isEquivalentTo(e));
  }

  /**
   * Matches this.name or super.name for the given member name.
   */
  private static boolean isThisMemberAccess(@Nullable JSExpression expression,
                                            @NotNull String memberName) {
    if (!(expression instanceof JSReferenceExpression)) return false;
    JSReferenceExpression refExpr = (JSReferenceExpression)expression;
    JSExpression qualifier = refExpr.getQualifier();
    return (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) &&
           StringUtil.equals(refExpr.getReferenceName(), memberName);
  }

  /**
   * Takes the first suggested variable name for the expression and makes it unique against
   * existingNames; if there is no suggestion it falls back to prop followed by the count of taken
   * names. The chosen name is recorded so that later props avoid it.
   */
  @NotNull
  private static Prop propFromExpression(@NotNull JSExpression e,
                                         @NotNull Set<String> existingNames) {
    String propName = ContainerUtil.getFirstItem(JSNameSuggestionsUtil.generateVariableNamesFromExpression(e, null, existingNames));
    if (propName != null) {
      propName = JSNameSuggestionsUtil.ensureUniqueVariableName(propName, null, existingNames, true);
    }
    if (propName == null) {
      // Example: with no names taken this gives prop; with two names taken it gives prop2.
      propName = "prop" + (existingNames.isEmpty() ? "": existingNames.size());
    }
    existingNames.add(propName);
    return new Prop(propName, getUsableExpressionType(e, e), e.getText());
  }

  /**
   * Type used to describe a prop. In a plain JavaScript dialect, a JSTypeImpl that has a function
   * type becomes an explicit function type, built from the source function's signature when one
   * exists; other JSTypeImpl types become any unless their source is a class. A missing type
   * becomes any, and in Flow the type is converted recursively to the TypeScript form.
   */
  @NotNull
  public static JSType getUsableExpressionType(@Nullable JSExpression e, @NotNull PsiElement context) {
    JSType type = JSResolveUtil.getExpressionJSType(e);
    DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(context);
    boolean isJavaScriptResolve = dialectOptionHolder != null && dialectOptionHolder.isJavaScript();
    if (type instanceof JSTypeImpl && isJavaScriptResolve) {
      JSType functionType = JSTypeUtils.getFunctionType(type, false, context).findAny().orElse(null);
      if (functionType != null) {
        PsiElement functionSource = type.getSource().getSourceElement();
        if (functionSource instanceof JSFunctionItem) {
          type = TypeScriptTypeParser.buildFunctionType((JSFunctionItem)functionSource);
        }
        else {
          type = JSNamedTypeFactory.createFunctionType(type.getSource(), ((JSTypeImpl)type).getTypeContext(), false);
        }
      }
      // class types are kept, other types fall back to any
      else if (!(type.getSource().getSourceElement() instanceof JSClass))
      type = JSAnyType.get(type.getSource());
    }
    if (type == null) {
      type = JSAnyType.get(context, false);
    }
    // Flow files get the TypeScript form of the type, presumably so that its printed text is valid
    // in the typed template.
    type = dialectOptionHolder != null && dialectOptionHolder.isFlow
           ? JSTypeUtils.copyWithLanguageRecursive(type, JSTypeSource.SourceLanguage.TS)
           : type;
    return type;
  }

  /**
   * Builds the prop types text, fills the template properties, expands the template, adds imports
   * for a class component, inserts the result above the anchor and reformats only the inserted
   * range.
   */
  private static void addDeclarations(@NotNull ComponentToExtract component,
                                      Editor editor,
                                      @NotNull PsiElement anchorBefore,
                                      @NotNull String componentBody) {
    JSLanguageDialect languageDialect = DialectDetector.languageDialectOfElement(anchorBefore);
    DialectOptionHolder optionHolder = languageDialect != null ? languageDialect.getOptionHolder() : null;
    boolean isTypedDialect = optionHolder != null && optionHolder.hasFeature(JSLanguageFeature.TYPES);
    // In Flow a class component passes allowEmpty false, so it gets {} even with no props; every
    // other typed case gets null when there are no props.
    String propTypesText = isTypedDialect
                           ? buildTypedPropTypesText(component.props, !optionHolder.isFlow || component.componentType != ComponentType.Class)
                           : buildJSPropTypesText(component.props, anchorBefore);
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(anchorBefore.getProject());
    Properties properties = fileTemplateManager.getDefaultProperties();
    properties.setProperty(NAME_TEMPLATE_PROPERTY, component.name);
    properties.setProperty(BODY_TEMPLATE_PROPERTY, componentBody);
    if (!component.props.isEmpty()) {
      properties.setProperty(HAS_PROPS_TEMPLATE_PROPERTY, "true");
    }
    // A null or empty text leaves PROP_TYPES unset; buildJSPropTypesText gives an empty string
    // when prop-types could not be imported.
    if (!StringUtil.isEmpty(propTypesText)) {
      properties.setProperty(PROP_TYPES_TEMPLATE_PROPERTY, propTypesText);
    }
    String templateName = getCodeTemplateName(component.componentType, isTypedDialect);
    // Null when the expanded template has no named element with the component's name.
    JSNamedElement createdDeclaration = expandTemplate(anchorBefore, properties, templateName, JSNamedElement.class);
    if (createdDeclaration == null) {
      String message = JSBundle.message("refactoring.react.could.not.find.in.template", component.name, templateName);
      error(anchorBefore.getProject(), editor, message);
      return;
    }
    PsiFile createdFile = createdDeclaration.getContainingFile();
    if (component.componentType == ComponentType.Class) {
      // The cast relies on the class template declaring its component as a JSClass.
      addRequiredImportsForClassComponent((JSClass)createdDeclaration, anchorBefore);
    }
    // Copies every top-level child of the expanded template file, not only the declaration, before
    // the anchor; first is the first inserted element.
    PsiElement firstAdded = JSChangeUtil.doAddRangeBefore(anchorBefore.getParent(), createdFile.getFirstChild(), createdFile.getLastChild(), anchorBefore).first;
    JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(createdFile);
    boolean forceSemicolon = codeStyleSettings.FORCE_SEMICOLON_STYLE;
    boolean forceQuotes = codeStyleSettings.FORCE_QUOTE_STYlE;
    // The settings object is shared, so both flags are saved and restored in finally and the
    // user's style is unchanged even if formatting throws.
    try {
      codeStyleSettings.FORCE_SEMICOLON_STYLE = true;
      codeStyleSettings.FORCE_QUOTE_STYlE = true;
      // The range from the first added element to the anchor covers exactly the inserted code.
      FormatFixer.create(firstAdded.getContainingFile(),
                         new TextRange(firstAdded.getTextRange().getStartOffset(), anchorBefore.getTextRange().getStartOffset()),
                         FormatFixer.Mode.Reformat).fixFormat();
    }
    finally {
      codeStyleSettings.FORCE_SEMICOLON_STYLE = forceSemicolon;
      codeStyleSettings.FORCE_QUOTE_STYlE = forceQuotes;
    }
  }

  /**
   * Renders the named code template, parses it in the dialect of context and returns an element of
   * resultClass whose name equals the NAME property, or any such element when NAME is empty.
   * Matching elements are not searched inside, and a later match overwrites an earlier one;
   * returns null when nothing matches.
   */
  @Nullable
  public static <T extends JSNamedElement> T expandTemplate(@NotNull PsiElement context,
                                                            @NotNull Properties properties,
                                                            @NotNull String templateName,
                                                            @NotNull Class<T> resultClass) {
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(context.getProject());
    String componentName = properties.getProperty(NAME_TEMPLATE_PROPERTY);
    FileTemplate fileTemplate = fileTemplateManager.getCodeTemplate(templateName);
    String text = TypeScriptImplementMemberUtil.getBodyTextFromTemplate(fileTemplate, properties).trim();
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(context);
    JSFile expandedTemplateFile = (JSFile)JSChangeUtil.createJSFileFromText(context.getProject(), text, dialect);
    Ref<T> result = new Ref<>();
    expandedTemplateFile.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (resultClass.isInstance(element)) {
          if (StringUtil.isEmpty(componentName) || StringUtil.equals(((JSNamedElement)element).getName(), componentName)) {
            result.set((T)element);
          }
        }
        else {
          super.visitElement(element);
        }
      }
    });
    return result.get();
  }

  /**
   * Returns null when there are no props and an empty string when prop-types cannot be imported;
   * otherwise it gives an object literal of name: propType entries separated by commas and
   * newlines, using the namespace name of an existing or newly added import. Props without a type
   * are left out.
   */
  @Nullable
  public static String buildJSPropTypesText(@NotNull Collection<? extends Prop> props,
                                            @NotNull PsiElement context) {
    if (props.isEmpty()) return null;
    String importedName = importModuleAsNamespace(context, "prop-types", PROP_TYPES_NAMESPACE);
    if (importedName == null) return "";
    return "{" + props.stream().filter(prop -> prop.type != null).map(prop -> {
      String propType = JSXPropTypesUtil.toPropType(importedName, prop.type, context);
      return String.format("%s: %s", prop.name, propType);
    }).collect(Collectors.joining(",\n")) + "}";
  }

  /**
   * Gives an object type literal of name: type entries joined by commas, e.g. {item: string,count:
   * number}, skipping props without a type; returns null only when allowEmpty is set and there are
   * no props.
   */
  @Nullable
  public static String buildTypedPropTypesText(@NotNull Collection<? extends Prop> props,
                                               boolean allowEmpty) {
    if (allowEmpty && props.isEmpty()) return null;
    return "{" + props.stream().filter(prop -> prop.type != null).map(prop -> {
      String propTypeText = prop.type.getTypeText(JSType.TypeTextFormat.CODE);
      return String.format("%s: %s", prop.name, propTypeText);
    }).collect(Collectors.joining(",")) + "}";
  }

  /**
   * For each extends expression whose text is a known React component base name, makes sure it is
   * imported from react; when it is reachable only through a namespace import, the expression is
   * rewritten to the qualified form, e.g. React.Component for a namespace named React.
   */
  public static void addRequiredImportsForClassComponent(@NotNull JSClass jsClass,
                                                          @NotNull PsiElement context) {
    JSReferenceList extendsList = jsClass.getExtendsList();
    JSExpression[] extendsExpressions = extendsList != null ? extendsList.getExpressions() : JSExpression.EMPTY_ARRAY;
    for (JSExpression expression : extendsExpressions) {
      String extendsExpressionText = expression.getText();
      if (TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(extendsExpressionText)) {
        String imported = importNamedElementIfNeeded(extendsExpressionText, context, "react");
        if (!StringUtil.equals(extendsExpressionText, imported)) {
          JSReferenceExpression replacement = JSChangeUtil.createExpressionPsiWithContext(imported, expression, JSReferenceExpression.class);
          if (replacement != null) {
            expression.replace(replacement);
          }
        }
      }
    }
  }

  /**
   * Searches imports of targetModuleName in the module that contains context: an existing
   * specifier for the name leaves it unchanged, and a namespace import gives namespace.name.
   * Otherwise it inserts a specifier import if the module resolves. In every other case the plain
   * name is returned.
   */
  @NotNull
  private static String importNamedElementIfNeeded(@NotNull String elementName,
                                                  @NotNull PsiElement context,
                                                  @NotNull String targetModuleName) {
    PsiElement module = ObjectUtils.coalesce(ES6PsiUtil.findExternalModule(context), PsiTreeUtil.getParentOfType(context, JSFile.class, JSEmbeddedContent.class));
    if (module == null) return elementName;
    for (ES6ImportDeclaration declaration : getImportDeclarationsByModuleName(module, targetModuleName)) {
      for (ES6ImportSpecifier specifier : declaration.getImportSpecifiers()) {
        if (StringUtil.equals(specifier.getReferenceName(), elementName)) {
          return elementName;
        }
      }
      for (ES6ImportedBinding binding : declaration.getImportedBindings()) {
        if (binding.isNamespaceImport()) {
          return binding.getName() + "." + elementName;
        }
      }
    }
    Collection<PsiElement> targetModules = JSFileReferencesUtil.resolveModuleReference(context.getContainingFile(), targetModuleName);
    if (targetModules.isEmpty()) return elementName;
    ES6ImportPsiUtil.CreateImportExportInfo info =
      new ES6ImportPsiUtil.CreateImportExportInfo(elementName, null, ES6ImportPsiUtil.ImportExportType.SPECIFIER);
    ES6ImportPsiUtil.insertJSImport(context, info, targetModules.iterator().next(), null);
    return elementName;
  }

  /**
   * Reuses the first imported binding of an existing import from moduleName; otherwise it inserts
   * a namespace import named defaultName if the module resolves. Returns null when no containing
   * module is found or the module cannot be resolved.
   */
  @Nullable
  private static String importModuleAsNamespace(@NotNull PsiElement context,
                                                @NotNull String moduleName,
                                                @NotNull String defaultName) {
    PsiElement module = ObjectUtils.coalesce(ES6PsiUtil.findExternalModule(context), PsiTreeUtil.getParentOfType(context, JSFile.class, JSEmbeddedContent.class));
    if (module == null) return null;
    for (ES6ImportDeclaration element : getImportDeclarationsByModuleName(module, moduleName)) {
      if (element.getImportedBindings().length > 0) {
        return element.getImportedBindings()[0].getDeclaredName();
      }
    }
    Collection<PsiElement> targetModules = JSFileReferencesUtil.resolveModuleReference(context.getContainingFile(), moduleName);
    if (targetModules.isEmpty()) return null;
    ES6ImportPsiUtil.CreateImportExportInfo importExportInfo =
      new ES6ImportPsiUtil.CreateImportExportInfo(defaultName, null, ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL, true, false);
    ES6ImportPsiUtil.insertJSImport(context, importExportInfo, targetModules.iterator().next(), null);
    return defaultName;
  }

  /**
   * Selects one of four templates by component type and whether typed syntax is used.
   */
  @NotNull
  public static String getCodeTemplateName(ComponentType type, boolean useTypescript) {
    if (type == ComponentType.Class && useTypescript) {
      return "Typed React Class Component.tsx";
    }
    if (type == ComponentType.Function && useTypescript) {
      return "Typed React Functional Component.tsx";
    }
    return type == ComponentType.Class ? "React Class Component.jsx" : "React Functional Component.jsx";
  }

  /**
   * Collects import declarations among the stubbed children of context whose unquoted from clause
   * equals moduleName exactly.
   */
  @NotNull
  private static List<ES6ImportDeclaration> getImportDeclarationsByModuleName(@Nullable PsiElement context, @NotNull String moduleName) {
    ArrayList<ES6ImportDeclaration> results = new ArrayList<>();
    for (PsiElement element : JSResolveUtil.getStubbedChildren(context, ES6ImportPsiUtil.ES6_IMPORT_DECLARATION)) {
      if (element instanceof ES6ImportDeclaration &&
          moduleName.equals(ES6ImportPsiUtil.getUnquotedFromClauseText((ES6ImportExportDeclaration)element))) {
        results.add((ES6ImportDeclaration)element);
      }
    }
    return results;
  }

  /**
   * Shows the message as an error hint in the editor with this refactoring's title and help id.
   */
  private static void error(Project project, Editor editor, String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_TITLE, HELP_ID);
  }

  /**
   * One prop of the extracted component: name is both the attribute at the usage site and the
   * member read in the body, value is the expression text passed in, and a null type, as for key,
   * keeps it out of the prop types text.
   */
  public static class Prop {
    @NotNull public final String name;
    @Nullable public final String value;
    @Nullable public final JSType type;

    public Prop(@NotNull String name, @Nullable JSType type, @Nullable String value) {
      this.name = name;
      this.type = type;
      this.value = value;
    }
  }

  /**
   * Collects what addDeclarations needs to render the new component.
   */
  private static class ComponentToExtract {
    final String name;
    @NotNull final Collection<Prop> props;
    final ComponentType componentType;

    ComponentToExtract(@NotNull String name,
                       @NotNull Collection<Prop> props,
                       @NotNull ComponentType componentType) {
      this.name = name;
      this.props = props;
      this.componentType = componentType;
    }
  }


  /**
   * description is display text; persistence uses the constant name, not the description.
   */
  public enum ComponentType {
    Class("Class"), Function("Functional");
    public final String description;

    ComponentType(String description) {
      this.description = description;
    }
  }

  /**
   * Falls back to Class when nothing is stored or the stored value does not parse as a
   * ComponentType.
   */
  public static ComponentType getLastComponentType() {
    String strValue = PropertiesComponent.getInstance().getValue(COMPONENT_TYPE_PROPERTY_KEY);
    if (strValue == null) return ComponentType.Class;
    return StringUtil.parseEnum(strValue, ComponentType.Class, ComponentType.class);
  }

  public static void setLastComponentType(ComponentType componentType) {
    // toString of an enum constant is its name here, which getLastComponentType parses back.
    PropertiesComponent.getInstance().setValue(COMPONENT_TYPE_PROPERTY_KEY, componentType.toString());
  }

}
