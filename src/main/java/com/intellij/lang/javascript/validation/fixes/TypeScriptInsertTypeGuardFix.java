/*
 * Quick fix that guards a variable's use with a runtime type test: it wraps the enclosing
 * statement in an `if` or `switch`, or prefixes the enclosing expression with a ternary, `&&` or
 * `||` condition. isAvailable accepts only types that can be tested at run time and only a start
 * element that resolves to a named variable in a suitable statement or expression. invoke finds
 * that statement or expression through computeParent and builds a format string through
 * getTemplate. It fills in the variable and type, selects the parent's text and starts a live
 * template, so the template's $SELECTION$ receives the original code. The menu text comes from the
 * same getTemplate string with its placeholders blanked out.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.highlighting.TypeGuardSurroundKind;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import kotlin.NotImplementedError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInsertTypeGuardFix extends LocalQuickFixAndIntentionActionOnPsiElement implements HighPriorityAction {
  private final String myName;

  private final TypeGuardSurroundKind mySurroundKind;
  private final String myDiscriminatedPropertyName;
  private final boolean myIsNegative;
  private final boolean myAllowSimplifyForNullable;


  /**
   * Each template takes the variable text first and the type text second.
   */
  private static final String myTypeOfTemplate = "typeof %s === %s";
  private static final String myTypeOfNegativeTemplate = "typeof %s !== %s";
  private static final String myInstanceOfTemplate = "%s instanceof %s";


  private final JSType myType;

  public TypeScriptInsertTypeGuardFix(@Nullable PsiElement element,
                                      @NotNull JSType type,
                                      @NotNull TypeGuardSurroundKind surroundKind,
                                      @Nullable String discriminatedPropertyName,
                                      boolean isNegative,
                                      boolean allowSimplifyForNullable) {
    super(element);
    myType = type;
    // Type text in code form; it serves both as the typeof name (such as "string") and as the
    // class name for instanceof.
    myName = type.getTypeText(JSType.TypeTextFormat.CODE);
    mySurroundKind = surroundKind;
    myDiscriminatedPropertyName = discriminatedPropertyName;
    myIsNegative = isNegative;
    myAllowSimplifyForNullable = allowSimplifyForNullable;
  }

  @Override
  public boolean isAvailable(@NotNull Project project,
                             @NotNull PsiFile file,
                             @NotNull PsiElement startElement,
                             @NotNull PsiElement endElement) {
    // Without a discriminator property, only typeof names, null, undefined or resolvable types can
    // be tested at run time.
    if (myDiscriminatedPropertyName == null &&
        !isTypeOfMember(myName) &&
        !(myType instanceof JSNullType) &&
        !(myType instanceof JSUndefinedType) &&
        !(myType instanceof JSResolvableType)) {
      return false;
    }

    // A resolvable type must resolve to a class that is neither an interface nor a type alias,
    // since `instanceof` needs a value at run time.
    if (myDiscriminatedPropertyName == null && !isTypeOfMember(myName) && myType instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)myType).resolveType();
      JSClass clazz = info.getDeclarationOfType(JSClass.class);
      if (clazz == null || clazz.isInterface() || clazz instanceof TypeScriptTypeAlias) {
        return false;
      }
    }

    // The fix is refused if even the shortest name usable at the start element still goes through
    // an ambient external module.
    if (myDiscriminatedPropertyName == null && TypeScriptUtil.hasAmbientExternalModuleInQName(myName)) {
      String shortestTypeName = TypeScriptUtil.getShortestTypeNameInContext(myName, startElement);
      if (TypeScriptUtil.hasAmbientExternalModuleInQName(shortestTypeName)) {
        return false;
      }
    }

    JSFieldVariable variable = getResolvedVariable(startElement);

    if (variable == null) return false;

    // For a variable of primitive type that is not an optional parameter, a typeof guard is
    // refused.
    if (variable.getJSType() instanceof JSPrimitiveType &&
        (!(variable instanceof JSParameter) || !((JSParameter)variable).isOptional())) {
      if (isTypeOfMember(myName)) return false;
    }

    String name = variable.getName();

    if (StringUtil.isEmpty(name)) return false;

    PsiElement parent = computeParent(startElement);

    // Statement kinds need an expression statement or var statement to wrap; the ternary, `&&` and
    // `||` kinds need an owning expression.
    if ((mySurroundKind == TypeGuardSurroundKind.IfStatement ||
         mySurroundKind == TypeGuardSurroundKind.SwitchStatement) &&
        ((parent instanceof JSExpressionStatement) ||
         (parent instanceof JSVarStatement))) {
      return true;
    }

    if ((mySurroundKind == TypeGuardSurroundKind.Ternary ||
         mySurroundKind == TypeGuardSurroundKind.And ||
         mySurroundKind == TypeGuardSurroundKind.Or)
        &&
        (parent instanceof JSExpression)) {
      return true;
    }


    return false;
  }

  @Nullable
  private static JSFieldVariable getResolvedVariable(@Nullable PsiElement startElement) {
    // A declaration is used directly, and a reference is resolved to the variable it names;
    // anything else yields null.
    if (startElement instanceof JSVariable) return (JSVariable)startElement;
    if (startElement instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)startElement).resolve();
      if (resolve instanceof JSFieldVariable) return (JSFieldVariable)resolve;
    }
    return null;
  }

  @Override
  public void invoke(@NotNull final Project project,
                     @NotNull PsiFile file,
                     @Nullable final Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Live templates need an editor, so nothing happens without one.
    if (editor == null) return;

    final PsiElement parent = computeParent(startElement);
    if (parent == null) return;

    final JSFieldVariable variable = getResolvedVariable(startElement);
    if (variable == null) return;

    String shortenedType = TypeScriptUtil.getShortestTypeNameInContext(myName, startElement);

    final TemplateManager templateManager = TemplateManager.getInstance(project);

    boolean isTypeOf = isTypeOfMember(shortenedType);
    // A reference keeps its written text, so a qualified reference like `this.x` stays qualified
    // in the guard.
    String name = startElement instanceof JSVariable ? variable.getName() : startElement.getText();
    // Example: variable `x`, type "string", IfStatement, not negative gives "if (typeof x ===
    // \"string\") {$SELECTION$}"; typeof names are quoted, class names are not.
    Template template = templateManager.createTemplate("", "",
                                                       String.format(getTemplate(shortenedType), name, isTypeOf ? wrapWithQuotes(shortenedType) : shortenedType));
    template.setToReformat(true);
    template.setToShortenLongNames(false);

    // The parent's full range is selected and the caret is moved to its start, so the template
    // replaces exactly that text.
    int offset = parent.getTextRange().getStartOffset();
    editor.getSelectionModel().setSelection(offset, offset + parent.getTextLength());
    editor.getCaretModel().moveToOffset(offset);

    templateManager.startTemplate(editor, parent.getText(), template);
  }

  @Nullable
  private PsiElement computeParent(@NotNull PsiElement startElement) {
    // Statement kinds wrap the nearest statement, which may be the start element itself.
    if (mySurroundKind == TypeGuardSurroundKind.IfStatement || mySurroundKind == TypeGuardSurroundKind.SwitchStatement)  {
      return PsiTreeUtil.getNonStrictParentOfType(startElement, JSStatement.class);
    }
    else {
      return getOwnerExpression(startElement);
    }
  }


  @Nullable
  private JSExpression getOwnerExpression(@Nullable PsiElement expression) {
    // Climbs through call and reference parents so the guard covers the whole access, such as
    // `x.foo()`. A binary parent is normally wrapped whole. The exception is an element that is
    // the right operand of `&&` or `||` under the And or Or kind, which stays the owner so the
    // guard chains in: with `a && x.y` and And, the owner is `x.y` and the result is `a && guard
    // && x.y`.
    if (!(expression instanceof JSExpression)) {
      return null;
    }
    PsiElement parentExpression = expression.getParent();
    if (parentExpression instanceof JSCallExpression) {
      return getOwnerExpression(parentExpression);
    }
    else if (parentExpression instanceof JSReferenceExpression) {
      return getOwnerExpression(parentExpression);
    }
    else if (parentExpression instanceof JSBinaryExpression) {
      if (((JSBinaryExpression)parentExpression).getROperand() == expression) {
        IElementType sign = ((JSBinaryExpression)parentExpression).getOperationSign();
        if (
          (mySurroundKind == TypeGuardSurroundKind.And || mySurroundKind == TypeGuardSurroundKind.Or) &&
          (sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OROR)
        ) {
          return (JSExpression)expression;
        }
      }
      return (JSExpression)parentExpression;
    }
    return (JSExpression)expression;
  }

  public boolean isTypeOfMember(@NotNull String typeofWrapType) {
    // True when the string is a typeof result name from JSCommonTypeNames.TYPEOF_VALUES; such
    // types are tested with typeof and a quoted name, and the rest with instanceof.
    return ArrayUtil.contains(typeofWrapType, JSCommonTypeNames.TYPEOF_VALUES);
  }

  @NotNull
  private static String wrapWithQuotes(@NotNull String shortenedType) {
    return '\"' + shortenedType + '\"';
  }

  @NotNull
  @Override
  public String getText() {
    return getActionText();
  }

  /**
   * Statement kinds wrap the code and expression kinds prefix it; this picks which message key
   * names the action.
   */
  private boolean isSurround(){
    switch (mySurroundKind) {
      case IfStatement:
      case SwitchStatement:
        return true;
      case Ternary:
      case And:
      case Or:
        return false;
      default:
        return true;
    }
  }

  @NotNull
  private String getActionText() {
    return JSBundle.message(isSurround() ? "typescript.insert.type.guard.surround" : "typescript.insert.type.guard.prefix",
                            createGuardTextDescription());
  }

  @NotNull
  private String getTemplate(String typeName) {
    String template;

    // A discriminator property takes precedence, then null or undefined, then typeof or
    // instanceof.
    if (myDiscriminatedPropertyName != null) {
      template = computeTemplateForDiscriminator();
    }
    else if (myType instanceof JSNullType || myType instanceof JSUndefinedType) {
      template = computeTemplateForNullable();
    }
    else {
      template = computeTypeOfOrInstanceOfTemplate(typeName);
    }

    // The condition is wrapped according to the kind; $END$ puts the caret in the ternary's else
    // branch. The switch form ignores the computed condition and switches on the discriminator,
    // using the type text as the case label.
    switch (mySurroundKind) {
      case IfStatement:
        return "if (" + template + ") {$SELECTION$}";
      case SwitchStatement:
        assert myDiscriminatedPropertyName != null;
        return "switch (%s." + myDiscriminatedPropertyName + ") { case %s: $SELECTION$ }";
      case Ternary:
        return template + " ? $SELECTION$ : $END$";
      case And:
        return template + " && $SELECTION$";
      case Or:
        return template + " || $SELECTION$";
      default:
        throw new NotImplementedError("Unknown surround kind: " + mySurroundKind.getClass());
    }
  }

  @NotNull
  private String computeTemplateForDiscriminator() {
    boolean shouldNegateCondition = shouldNegateCondition();
    // Boolean literal discriminators are tested by truthiness: with property `ok`, literal true
    // not negated gives "%s.ok", and literal false gives "!(%s.ok)". The second format argument is
    // then unused.
    if (myType instanceof JSBooleanLiteralTypeImpl) {
      Boolean literal = ((JSBooleanLiteralTypeImpl)myType).getLiteral();
      boolean negate = literal == Boolean.TRUE && shouldNegateCondition || literal == Boolean.FALSE && !shouldNegateCondition;
      final String template = "%s." + myDiscriminatedPropertyName;
      return negate ? "!(" + template + ")" : template;
    }

    // Other literals compare the property with the type text, such as "%s.kind === %s".
    return "%s." + myDiscriminatedPropertyName + (shouldNegateCondition ? " !==" : " ===") + " %s";
  }

  // An "||" prefix guards the opposite case, so it inverts the requested condition.
  private boolean shouldNegateCondition() {
    return myIsNegative && mySurroundKind != TypeGuardSurroundKind.Or || !myIsNegative && mySurroundKind == TypeGuardSurroundKind.Or;
  }

  @NotNull
  private String computeTemplateForNullable() {
    // Loose `== null` matches both null and undefined.
    if (!myAllowSimplifyForNullable) {
      return shouldNegateCondition() ? "%s != null" : "%s == null";
    }

    // The truthiness form also treats other falsy values such as 0 or "" as missing; it is used
    // only when the caller sets myAllowSimplifyForNullable.
    return shouldNegateCondition() ? "%s" : "!(%s)";
  }

  @NotNull
  private String computeTypeOfOrInstanceOfTemplate(String typeName) {
    // `instanceof` has no negated operator, so the negative form wraps the whole test in `!(...)`.
    return shouldNegateCondition()
                 ? isTypeOfMember(typeName) ? myTypeOfNegativeTemplate : "!(%s instanceof %s)"
                 : isTypeOfMember(typeName) ? myTypeOfTemplate : myInstanceOfTemplate;
  }

  @NotNull
  private String createGuardTextDescription() {
    // The description uses the element given to the constructor and is empty when that element is
    // no longer available.
    final PsiElement element = myStartElement.getElement();

    if (element == null) return "";

    boolean isTypeOf = isTypeOfMember(myName);

    // Uses the unshortened type name and shows $SELECTION$ as "...", e.g. "x instanceof Foo &&
    // ...".
    return String.format(StringUtil.replace(StringUtil.replace(getTemplate(myName), "$SELECTION$", "..."), "$END$", ""),
                         element.getText(), isTypeOf ? wrapWithQuotes(myName) : myName);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("typescript.insert.type.guard.fix.family");
  }

}
