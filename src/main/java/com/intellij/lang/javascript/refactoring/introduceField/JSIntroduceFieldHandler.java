/*
 * Implements the introduce-field refactoring for classes in JavaScript, ActionScript and
 * TypeScript by filling in the class-specific steps of the shared introduce handler. A selection
 * is first narrowed by getCandidateExpressions and validateSelectedExpression. The dialog is then
 * offered only the initialization places that calculateAvailableInitializationPlaces allows for
 * that expression. prepareDeclaration builds the field declaration and places the value in one of
 * three spots, depending on the chosen place: in the declaration itself, as an assignment in the
 * current method, or at the start of the constructor, creating the constructor when the class has
 * none. A reference to a variable's name is handled specially: the variable's initializer becomes
 * the introduced value and the local declaration is removed.
 */
package com.intellij.lang.javascript.refactoring.introduceField;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClassFactory;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.IntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.lang.javascript.refactoring.introduceVariable.InplaceSettings;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIntroduceFieldHandler extends JSBaseIntroduceHandler<JSElement, JSIntroduceFieldSettings, JSIntroduceFieldDialog> {
  @Override
  protected String getRefactoringName() {
    return JSBundle.message("javascript.introduce.field.title");
  }

  @Override
  protected String getCannotIntroduceMessagePropertyKey() {
    return "javascript.introduce.field.error.no.expression.selected";
  }

  @Override
  protected String getCannotIntroduceVoidExpressionTypeMessagePropertyKey() {
    return "javascript.introduce.field.error.expression.has.void.type";
  }

  @Override
  protected JSIntroduceFieldDialog createDialog(
    Project project,
    JSExpression expression, final JSExpression[] occurrences,
    PsiElement scope) {
    // The places are computed once from the selected expression, so the dialog can only offer
    // places that this handler is able to fill.
    Collection<JSIntroduceFieldSettings.InitializationPlace> places = calculateAvailableInitializationPlaces(expression);
    return new JSIntroduceFieldDialog(project, occurrences, expression, scope, places);
  }

  @Override
  protected JSElement findAnchor(BaseIntroduceContext<JSIntroduceFieldSettings> context, boolean replaceAllOccurences) {
    // The anchor comes from the class of the selected expression whatever replaceAllOccurences
    // says, because a field always goes into the class body and never before a statement.
    return findClassAnchor(context.expressionDescriptor.first);
  }

  @Override
  protected JSVariable addStatementBefore(JSElement anchor, JSVarStatement declaration) throws IncorrectOperationException {
    return addToClassAnchor(anchor, declaration);
  }

  @Override
  protected String getDeclText(BaseIntroduceContext<JSIntroduceFieldSettings> baseIntroduceContext, JSElement anchor) {
    // ActionScript class fields need the var keyword; the other dialects get an empty keyword, so
    // the declaration starts directly with the field name.
    String textField = DialectDetector.isActionScript(anchor) ? "var":"";
    String baseDeclText = calcDeclText(baseIntroduceContext, textField, anchor);
    JSIntroduceFieldSettings settings = baseIntroduceContext.settings;
    // The declaration gets no initializer when the value is assigned in a method or the
    // constructor, so for TypeScript the type from the settings is appended. For example, a field
    // count with type number becomes count:number before the access modifier is put in front.
    if (settings.getInitializationPlace() != JSIntroduceFieldSettings.InitializationPlace.FieldDeclaration &&
        DialectDetector.isTypeScript(anchor)) {
      String type = settings.getVariableType();
      if (type != null) {
        baseDeclText += ":" + type;
      }
    }
    return prependAccessModifier(baseIntroduceContext, baseDeclText);
  }

  @Nullable
  @Override
  protected List<Pair<JSExpression, TextRange>> getCandidateExpressions(@NotNull Editor editor,
                                                                        @NotNull final PsiFile file,
                                                                        final int start,
                                                                        final int end) {
    PsiElement elementAt = file.findElementAt(start);

    final JSQualifiedNamedElement containingClass = JSResolveUtil.getClassOfContext(elementAt);

    // Only code inside a class can receive a field, so a caret outside any class stops the
    // refactoring with a hint.
    if (containingClass == null) {
      showErrorHint(editor, file, JSBundle.message("javascript.introduce.field.error.no.enclosing.class"));
      return null;
    }

    PsiElement directParent = elementAt.getParent();
    // Whitespace whose parent is the class itself means the caret sits between members, where
    // there is no expression to introduce.
    if (elementAt instanceof PsiWhiteSpace && directParent instanceof JSClass) {
      showDefaultErrorHint(editor, file);
      return null;
    } else if (directParent instanceof JSVariable) {
      final ASTNode elementAtNode = elementAt.getNode();
      if ( elementAtNode != null && elementAtNode.getElementType() == JSTokenTypes.COLON) {
        elementAt = elementAt.getPrevSibling();
      }
      if (elementAt instanceof PsiWhiteSpace) {
        elementAt = elementAt.getPrevSibling();
      }
      if (elementAt instanceof JSReferenceExpression) {
        directParent = elementAt;
      }
    } else if (directParent instanceof JSReferenceExpression) {
      // The climb stops at the nearest class. A reference found inside an attribute list or a
      // reference-list member is part of the class header or member attributes, not a value, and
      // is rejected.
      JSElement element = PsiTreeUtil.getParentOfType(directParent, JSReferenceListMember.class, JSAttributeList.class, JSClass.class);

      if (element instanceof JSAttributeList || element instanceof JSReferenceListMember) {
        showDefaultErrorHint(editor, file);
        return null;
      }
    }

    // A reference accepted by introduceOverVariableNameRef becomes the sole candidate with a null
    // range, which bypasses the general expression search of the base class.
    if (introduceOverVariableNameRef(directParent)) {
      return Collections.singletonList(new Pair<JSExpression, TextRange>((JSReferenceExpression)directParent, null));
    }
    return super.getCandidateExpressions(editor, file, start, end);
  }

  @Override
  protected boolean validateSelectedExpression(@NotNull final PsiFile file,
                                               @NotNull final Editor editor,
                                               @NotNull final Pair<JSExpression, TextRange> introducedExpression) {
    if (!super.validateSelectedExpression(file, editor, introducedExpression)) return false;

    // Even after the base checks pass, a class expression that has no class of its own context
    // cannot host a field and is refused.
    final JSQualifiedNamedElement containingClass = JSResolveUtil.getClassOfContext(introducedExpression.first);
    if (containingClass == null && introducedExpression.first instanceof JSClassExpression) {
      showDefaultErrorHint(editor, file);
      return false;
    }

    return true;
  }

  @Override
  protected JSExpression getReplacementExpression(Pair<JSExpression, TextRange> expressionDescriptor) {
    // For a variable-name reference, the value that moves into the field is the variable's
    // initializer, not the name. The result is null when the variable has no initializer.
    if (introduceOverVariableNameRef(expressionDescriptor.first)) {
      return ((JSVariable) expressionDescriptor.first.getParent()).getInitializer();
    }
    return super.getReplacementExpression(expressionDescriptor);
  }

  @Override
  protected JSExpression createRefExpr(PsiElement context, JSIntroduceFieldSettings settings, JSLanguageDialect languageDialect) {
    // ECMAScript L4 dialects keep the base reference form. Every other dialect qualifies the field
    // explicitly, so a field named foo is referenced as this.foo.
    if (languageDialect.isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
      return super.createRefExpr(context, settings, languageDialect);
    } else {
      return JSPsiElementFactory.createJSExpression("this." + settings.getVariableName(), context);
    }
  }

  @Override
  protected Pair<JSVarStatement, Boolean> prepareDeclaration(
    String varDeclText,
    BaseIntroduceContext<JSIntroduceFieldSettings> context,
    Project project, @Nullable JSLanguageDialect languageDialect, final JSElement anchorStatement, Editor editor)
    throws IncorrectOperationException {

    JSIntroduceFieldSettings.InitializationPlace place = context.settings.getInitializationPlace();
    // The second element of the returned pair reports whether the original statement was replaced.
    // Only in that case has this method already inserted the field into the class itself.
    if (place == JSIntroduceFieldSettings.InitializationPlace.FieldDeclaration) {
      final JSExpression initializerReplacementExpression = getReplacementExpression(context.expressionDescriptor);
      // " = 0" is a placeholder initializer that replaceInitializer swaps for the real expression
      JSVarStatement declaration = (JSVarStatement)createField(
        varDeclText + (initializerReplacementExpression != null ? " = 0" : ""),
        project,
        languageDialect,
        anchorStatement
      );
      replaceInitializer(initializerReplacementExpression, declaration);

      return Pair.<JSVarStatement, Boolean>create(declaration, Boolean.FALSE);
    } else {
      // Here the field is declared without a value, and the value is written as an assignment
      // statement in a method or the constructor.
      boolean replacedOriginal = false;
      String initializerReplacementExpression;
      if (introduceOverVariableNameRef(context.expressionDescriptor.first)) {
        final JSExpression initializer = getReplacementExpression(context.expressionDescriptor);
        // A variable that has no initializer yields null text, which leads to an assignment with
        // no right-hand side.
        initializerReplacementExpression = initializer != null ? initializer.getText():null;
      } else {
        initializerReplacementExpression = getIntroducedExpressionText(context.expressionDescriptor);
      }
      // A null qualifier is turned into an empty string. With an empty qualifier, the name count
      // and the expression a + b build count=a + b, followed by whatever getSemicolon returns for
      // the anchor's file.
      final String nameAccess = StringUtil.notNullize(JSClassUtils.getDefaultFieldQualifier(anchorStatement, true)) + context.settings.getVariableName();
      String assignmentText = nameAccess +
                              (initializerReplacementExpression != null ? "=" + initializerReplacementExpression : "") +
                              JSCodeStyleSettings.getSemicolon(anchorStatement.getContainingFile());
      // The statement is parsed in the context of the selected expression, so it is read with that
      // expression's language rules.
      PsiElement psiToInsert = JSPsiElementFactory.createJSStatement(assignmentText, context.expressionDescriptor.first);

      if (place == JSIntroduceFieldSettings.InitializationPlace.CurrentMethod) {
        // Only the current-method place can replace the original statement; the constructor place
        // always adds a new statement and leaves replacedOriginal false.
        replacedOriginal = addValueAssignmentInCurrentMethod(context, project, psiToInsert);
      } else if (place == JSIntroduceFieldSettings.InitializationPlace.Constructor) {
        createConstructorAndAddValueAssignment(context, project, languageDialect, psiToInsert);
      }

      // The field text carries no initializer here, because the value is already assigned in the
      // method or the constructor.
      PsiElement field = createField(varDeclText, project, languageDialect, anchorStatement);
      Pair<JSVarStatement, Boolean> result = Pair.create((JSVarStatement)field, replacedOriginal ? Boolean.TRUE : Boolean.FALSE);
      // When the original statement was replaced, the field is added to the class at the anchor
      // right away and its formatting is fixed.
      if (replacedOriginal) {
        final JSElement jsStatement = addStatementBefore(anchorStatement, result.first);
        fixFormat(jsStatement);
      }
      return result;
    }
  }

  /**
   * Inserts the assignment into the method holding the selection and returns true when it took the
   * place of the original statement.
   */
  private boolean addValueAssignmentInCurrentMethod(BaseIntroduceContext<JSIntroduceFieldSettings> context,
                                                    Project project,
                                                    PsiElement psiToInsert) {
    boolean replacedOriginal = false;
    // The anchor is the statement in the method before which the assignment goes or which it
    // replaces.
    final JSElement element = getAnchorToAddMethod(context);
    PsiElement addedElement;
    PsiElement parent = element.getParent();
    // The selection is a whole expression statement, such as foo();. That statement is replaced by
    // the field assignment, and parent is re-read from the new element because the old one is no
    // longer in the tree.
    if (isExprStatementWithUnneededRef(context.settings, element, context.expressionDescriptor)) {
      addedElement = element.replace(psiToInsert);
      replacedOriginal = true;
      parent = addedElement.getParent();
    } else if (introduceOverVariableNameRef(context.expressionDescriptor.first)) {
      final JSVariable[] variables = ((JSVarStatement)element).getVariables();
      if (variables.length == 1) {
        addedElement = element.replace(psiToInsert);
      } else {
        addedElement = element.getParent().addBefore(psiToInsert, element);
        context.expressionDescriptor.first.getParent().delete();
      }
      replacedOriginal = true;
      parent = addedElement.getParent();
    }
    else {
      // In every other case the original statement stays, and the assignment is inserted just
      // before it.
      addedElement = parent.addBefore(psiToInsert, element);
    }

    final CodeStyleManager styleManager = CodeStyleManager.getInstance(project);
    // Only the newly added node is reformatted inside its parent, which leaves the rest of the
    // method's layout untouched.
    styleManager.reformatNewlyAddedElement(parent.getNode(), addedElement.getNode());
    return replacedOriginal;
  }

  private JSElement getAnchorToAddMethod(final BaseIntroduceContext<JSIntroduceFieldSettings> context) {
    final JSExpression expression = context.expressionDescriptor.first;
    // ActionScript uses the base-class anchor, which respects the replace-all setting. Other
    // dialects take the nearest source anchor of the expression.
    if (DialectDetector.isActionScript(expression)) {
      return super.findAnchor(context, context.settings.isReplaceAllOccurrences());
    } else {
      return JSUtils.findSourceAnchor(expression, true);
    }
  }

  private static void createConstructorAndAddValueAssignment(BaseIntroduceContext<JSIntroduceFieldSettings> context,
                                                      Project project,
                                                      JSLanguageDialect languageDialect, PsiElement psiToInsert) {
    // The nearest enclosing class is used. If a file is found first, it must be a script embedded
    // in an XML file, and the class backing that XML file is used instead.
    PsiElement parent = PsiTreeUtil.getParentOfType(context.expressionDescriptor.first, JSClass.class, JSFile.class);
    if (parent instanceof JSFile) {
      final PsiFile containingFile = parent.getContext().getContainingFile();
      assert containingFile instanceof XmlFile;
      parent = XmlBackedJSClassFactory.getXmlBackedClass((XmlFile)containingFile);
    }
    assert parent instanceof JSClass;
    JSClass clazz = (JSClass)parent;
    JSFunction fun = clazz.getConstructor();

    // When there is no constructor, one is built from the class's constructor signature plus ()
    // {}. It is made public only when the class has a public access attribute, and it is added
    // without an anchor.
    if (fun == null) {
      boolean isPublic = clazz.getAttributeList() != null && clazz.getAttributeList().getAccessType() == JSAttributeList.AccessType.PUBLIC;
      final String constr = JSClassUtils.createConstructorSignatureForClass(clazz, isPublic) + "() {}";
      ASTNode member = JSChangeUtil.createClassMemberFromText(project, constr, languageDialect);
      fun = (JSFunction)BaseCreateMembersFix.addMethodToClassWithoutAnchor(clazz, languageDialect, member.getPsi(), null);
    }

    JSSourceElement body = fun.getBlock();
    // The assignment is placed before the first existing statement, so it runs before the rest of
    // the constructor body. An empty body simply receives it; the body is assumed to exist.
    JSStatement statement = PsiTreeUtil.getChildOfType(body, JSStatement.class);
    if (statement != null) {
      final JSStatement jsStatement = statement.addStatementBefore((JSStatement)psiToInsert);
      fixFormat(jsStatement);
    } else {
      assert body != null;
      body.add(psiToInsert);
    }
  }

  private static PsiElement createField(String varDeclText, Project project, JSLanguageDialect languageDialect, JSElement anchorStatement) {
    // The semicolon follows the code style of the anchor's file, so the generated member matches
    // the file's existing statements.
    String newValue = varDeclText + JSCodeStyleSettings.getSemicolon(anchorStatement.getContainingFile());
    return JSChangeUtil.createClassMemberFromText(
            project,
            newValue, languageDialect
          ).getPsi();
  }

  /**
   * This is true only for the current-method place when the selection is a whole expression
   * statement with no sub-range. That is the case in which the statement can be replaced by the
   * assignment.
   */
  private static boolean isExprStatementWithUnneededRef(JSIntroduceFieldSettings settings,
                                                         JSElement introduceContext,
                                                         Pair<JSExpression, TextRange> expressionDescriptor) {
    if (settings.getInitializationPlace() == JSIntroduceFieldSettings.InitializationPlace.CurrentMethod) {
      return introduceContext instanceof JSExpressionStatement && expressionDescriptor.second == null &&
             expressionDescriptor.first.getParent() instanceof JSExpressionStatement;
    }
    return false;
  }

  public static Collection<JSIntroduceFieldSettings.InitializationPlace> calculateAvailableInitializationPlaces(JSExpression mainOccurrence) {
    DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(mainOccurrence);
    // The set starts with every place, and places are then removed according to the checks below.
    // The dialog receives whatever is left.
    EnumSet<JSIntroduceFieldSettings.InitializationPlace> values = EnumSet.allOf(JSIntroduceFieldSettings.InitializationPlace.class);
    boolean localContextDependent = isLocalContextDependent(mainOccurrence);
    boolean canHaveInitializeFieldInConstructor = canHaveInitializerInConstructor(mainOccurrence);
    boolean canHaveInitializerInMethod = canHaveInitializerInMethod(mainOccurrence, dialectOptionHolder);

    if (!canHaveInitializeFieldInConstructor) values.remove(JSIntroduceFieldSettings.InitializationPlace.Constructor);
    if (!canHaveInitializerInMethod) values.remove(JSIntroduceFieldSettings.InitializationPlace.CurrentMethod);

    // An expression that depends on its local context can only be evaluated where it appears, so
    // the constructor and the field declaration are ruled out.
    if (localContextDependent) {
      values.remove(JSIntroduceFieldSettings.InitializationPlace.Constructor);
      values.remove(JSIntroduceFieldSettings.InitializationPlace.FieldDeclaration);
    }

    return values;
  }

  private static boolean isLocalContextDependent(final JSExpression mainOccurence) {
    // For a variable-name reference, the whole variable, including its initializer, is checked for
    // context dependence rather than the bare name.
    PsiElement elementToCheckDependence = introduceOverVariableNameRef(mainOccurence) ? mainOccurence.getParent() : mainOccurence;
    return JSBaseIntroduceHandler.calcDependsOnContext(
        elementToCheckDependence,
        true,
        true
      );
  }

  private static boolean canHaveInitializerInMethod(JSExpression mainOccurrence, DialectOptionHolder dialectOptionHolder) {
    // The current-method place is allowed when the dialect is unknown, when it is ECMA4, or when
    // the expression's source anchor is not the class itself, that is, when the expression lies
    // inside a member rather than directly in the class body.
    return dialectOptionHolder == null || dialectOptionHolder.isECMA4 || !(JSUtils.findSourceAnchor(mainOccurrence, false) instanceof JSClass);
  }

  private static boolean canHaveInitializerInConstructor(JSExpression mainOccurrence) {
    // The constructor place is offered only when the file is not embedded in another context, the
    // expression is not in a static context, and it contains no await expressions.
    return PsiTreeUtil.getParentOfType(mainOccurrence, PsiFile.class).getContext() == null &&
                !JSResolveUtil.calculateStaticFromContext(mainOccurrence) &&
                !containsAwaitExpressions(mainOccurrence);
  }

  @Override
  protected boolean isInplaceIntroduce(Editor editor, PsiFile file) {
    // Inplace mode is switched off for fields, so the dialog is always used, even though inplace
    // settings are still defined below.
    return false;
  }

  @Override
  protected InplaceSettings<JSIntroduceFieldSettings> getInplaceSettings(final Pair<JSExpression, TextRange> expr,
                                                                         JSExpression[] occurrences,
                                                                         final PsiElement scope,
                                                                         final OccurrencesChooser.ReplaceChoice choice) {
    final IntroducedEntityInfoProvider entityInfoProvider = new BasicIntroducedEntityInfoProvider(expr.first, occurrences, scope);
    final String[] candidateNames = entityInfoProvider.suggestCandidateNames();
    // The first suggested name is used, with whitespace trimmed, and newVar is the fallback when
    // there are no suggestions.
    String myIntroducedName = candidateNames.length > 0 ? candidateNames[0].trim() : "newVar";

    return new InplaceSettings<JSIntroduceFieldSettings>() {
        @Override
        public String[] getSuggestedNames() {
          return candidateNames;
        }

        @Override
        public JSIntroduceFieldSettings getSettings() {
          // The inplace settings are fixed: package-local access, the initializer in the field
          // declaration, and no explicit type. All occurrences are replaced only when the user
          // chose ALL.
          return new JSIntroduceFieldSettings() {
            @Override
            public JSAttributeList.AccessType getAccessType() {
              return JSAttributeList.AccessType.PACKAGE_LOCAL;
            }

            @Override
            public InitializationPlace getInitializationPlace() {
              return InitializationPlace.FieldDeclaration;
            }

            @Override
            public boolean isReplaceAllOccurrences() {
              return choice == OccurrencesChooser.ReplaceChoice.ALL;
            }

            @Override
            public String getVariableName() {
              return myIntroducedName;
            }

            @Override
            public String getVariableType() {
              return null;
            }
          };
        }
      };
  }

  @Override
  protected JSFieldInplaceInplaceIntroducer createInplaceIntroducer(BaseIntroduceContext<JSIntroduceFieldSettings> context,
                                                                    JSElement scope,
                                                                    Editor editor,
                                                                    Project project,
                                                                    JSExpression[] occurences,
                                                                    Runnable callback) {
    return new JSFieldInplaceInplaceIntroducer(project, editor, occurences, this, context, callback);
  }
}
