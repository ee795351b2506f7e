package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes members into a class or object literal, one after another after the member at the caret:
 * the generate actions and the fixes that implement or override methods. The members to write are
 * those of {@link #getElementsToProcess()}; by default each becomes a copy of its signature with a
 * body from the code template.
 *
 * @param <T> the kind of elements the members are made from
 */
public class BaseCreateMembersFix<T extends JSElement> extends BaseCreateFix {
  /**
   * A class or an object literal; both are written into through their braces.
   */
  @NotNull protected final PsiElement myJsClass;
  /**
   * Keeps the order elements were added in and drops duplicates, so each member is written once,
   * in that order.
   */
  private final Set<T> myElementsToProcess = new LinkedHashSet<>();
  /**
   * The member the next one goes after; null puts it at the start of the body.
   */
  @Nullable protected PsiElement anchor;

  public BaseCreateMembersFix(@NotNull PsiElement jsClass) {
    myJsClass = jsClass;
  }

  @NotNull
  @Override
  public String getName() {
    return "Generate members";
  }

  @NotNull
  public Set<T> getElementsToProcess() {
    // The live set: changes made by callers change what invoke writes.
    return myElementsToProcess;
  }

  public void addElementsToProcessFrom(@NotNull Collection<? extends T> elements) {
    myElementsToProcess.addAll(elements);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // Offered only while the target class or literal is still in the tree.
    return myJsClass.isValid();
  }

  @Override
  protected void applyFix(Project project, PsiElement psiElement, PsiFile file, @Nullable Editor editor) {
    invoke(project, editor, file);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    evalAnchor(editor, file);
    for (T element : getElementsToProcess()) {
      final String text = buildFunctionText(element, null);
      // Each added member becomes the anchor for the next, so members appear in the order of the
      // set. An element without text is skipped and leaves the anchor unchanged.
      if (text != null) anchor = doAddOneMethod(project, text, anchor);
    }
  }

  /**
   * Finds the member at the caret, after which the new members go; without one they go at the
   * start of the body.
   */
  protected void evalAnchor(@Nullable Editor editor, @Nullable PsiFile file) {
    // Reset on each run, so a stale anchor from an earlier run is never used.
    anchor = null;
    if (editor == null || file == null) return;
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    // Climbs to the direct child of the target at the caret.
    while (element != null && element != myJsClass && element.getParent() != myJsClass) {
      element = element.getParent();
    }
    // The caret outside the target, or on the target itself, gives no member.
    if (element == null || element == myJsClass) return;
    // The caret before the opening brace or after the closing one counts as no member.
    final IElementType type = element.getNode().getElementType();
    if (type == JSTokenTypes.LBRACE || type == JSTokenTypes.RBRACE || element.getTextRange().getStartOffset() < bodyStart()) return;
    anchor = element;
  }

  private int bodyStart() {
    final ASTNode lBrace = myJsClass.getNode().findChildByType(JSTokenTypes.LBRACE);
    // Without a brace this is 0, so no child is excluded for standing before the body.
    return lBrace != null ? lBrace.getTextRange().getEndOffset() : 0;
  }

  protected PsiElement doAddOneMethod(@NotNull Project project, @NotNull String functionText, @Nullable PsiElement anchor) {
    return addOneMethodToClass(myJsClass, project, functionText, anchor);
  }

  /**
   * Adds a member made from the text after the anchor, or at the start of the body without one;
   * returns the added member.
   */
  protected static PsiElement addOneMethodToClass(@NotNull PsiElement jsClass, @NotNull Project project, @NotNull String functionText,
                                                  @Nullable PsiElement anchor) {
    // An object literal takes a property; a class takes a class member.
    final PsiElement member = jsClass instanceof JSObjectLiteralExpression
                              ? JSChangeUtil.createObjectLiteralPropertyFromText(functionText, jsClass)
                              : JSChangeUtil.createClassMemberPsiFromTextWithContext(functionText, jsClass, PsiElement.class);
    // The anchor is checked again because earlier insertions may have invalidated it or moved it
    // out of the target.
    if (anchor != null && anchor.isValid() && anchor.getParent() == jsClass) {
      return jsClass.addAfter(member, anchor);
    }
    final ASTNode lBrace = jsClass.getNode().findChildByType(JSTokenTypes.LBRACE);
    // With no usable anchor, the member goes right after the opening brace, at the start of the
    // body; without a brace it goes at the end.
    return lBrace != null ? jsClass.addAfter(member, lBrace.getPsi())
                          : addMethodToClassWithoutAnchor(jsClass, DialectDetector.languageOfElement(jsClass), member, null);
  }

  /**
   * Adds the member at the end of the class body, or before the given element of it.
   */
  public static PsiElement addMethodToClassWithoutAnchor(@NotNull PsiElement clazz, @Nullable Language dialect, @NotNull PsiElement member,
                                                         @Nullable PsiElement before) {
    // "before" counts only while it is still a direct child of the class.
    if (before != null && before.getParent() == clazz) return clazz.addBefore(member, before);
    final ASTNode rBrace = clazz.getNode().findChildByType(JSTokenTypes.RBRACE);
    // Before the closing brace when there is one, otherwise as the last child.
    return rBrace != null ? clazz.addBefore(member, rBrace.getPsi()) : clazz.add(member);
  }

  /**
   * The text of a member implementing the function: its modifiers (without abstract), name,
   * parameters and return type, and a body from the code template. Type names are written short
   * unless the types map has several qualified names for one short name.
   */
  @Nullable
  public String buildFunctionText(T element, @Nullable MultiMap<String, String> types) {
    // Non-functions and unnamed functions give null, and invoke skips them.
    if (!(element instanceof JSFunction)) return null;
    final JSFunction function = (JSFunction)element;
    final String name = function.getName();
    if (name == null) return null;
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(myJsClass);
    final boolean typed = dialect != null && (dialect.isTypeScript || dialect.isECMA4);

    final StringBuilder text = new StringBuilder();
    final JSAttributeListWrapper attributes = new JSAttributeListWrapper(function);
    // The copy gets a body, so modifiers meaning "no body here" are dropped.
    attributes.overrideModifier(JSAttributeList.ModifierType.ABSTRACT, false);
    attributes.overrideModifier(JSAttributeList.ModifierType.DECLARE, false);
    attributes.overrideModifier(JSAttributeList.ModifierType.NATIVE, false);
    final String attributesText = attributes.computeText(function, dialect, true);
    if (!attributesText.isEmpty()) text.append(attributesText).append(' ');
    // Only ActionScript members carry the "function" keyword.
    if (dialect != null && dialect.isECMA4) text.append("function ");
    if (function.isGetProperty()) text.append("get ");
    else if (function.isSetProperty()) text.append("set ");
    text.append(name).append('(');
    final JSParameterListElement[] parameters = function.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      final JSParameterListElement parameter = parameters[i];
      if (i > 0) text.append(", ");
      if (parameter.isRest()) text.append("...");
      text.append(parameter.getName());
      // Types are written only in TypeScript and ActionScript.
      final String type = typed ? getProcessedType(parameter.getJSType(), myJsClass, function) : null;
      if (type != null) text.append(':').append(shortenType(type, types));
    }
    text.append(')');
    // A setter gets no return type.
    final String returnType = typed && !function.isSetProperty() ? getProcessedType(function.getReturnType(), myJsClass, function) : null;
    if (returnType != null) text.append(':').append(shortenType(returnType, types));
    // The body stands on lines of its own between the braces.
    text.append(" {\n");
    text.append(buildFunctionBodyText(function));
    text.append("\n}");
    return text.toString();
  }

  /**
   * The body of a member implementing the function, from the code template.
   */
  @NotNull
  protected String buildFunctionBodyText(@NotNull JSFunction function) {
    final StringBuilder body = new StringBuilder();
    TypeScriptImplementMemberUtil.appendDefaultMethodBody(myJsClass, function.getReturnType(), body, StringUtil.notNullize(function.getName()));
    return body.toString();
  }

  @NotNull
  private static String shortenType(@NotNull String type, @Nullable MultiMap<String, String> types) {
    final String shortName = StringUtil.getShortName(type);
    // Without a types map, or for a name with no qualifier, the text is kept as it is.
    if (types == null || shortName.equals(type)) return type;
    // A short name shared by several imported types must stay qualified.
    return types.get(shortName).size() > 1 ? type : shortName;
  }

  /**
   * The type as written in the class for a member copied from the context: generic parameters of
   * the context's class are replaced by the arguments the class gives them. Null for no type.
   */
  @Nullable
  public static String getProcessedType(@Nullable JSType type, @NotNull PsiElement jsClass, @Nullable PsiElement context) {
    if (type == null) return null;
    // The owner is the context itself when it is a class, otherwise the class containing it.
    final JSClass owner = context instanceof JSClass ? (JSClass)context : context != null ? JSResolveUtil.getClassOfContext(context) : null;
    return getTypeText(fixGenericsByOwner(type, jsClass, owner), jsClass);
  }

  /**
   * The type with the generic parameters of the owner replaced by the arguments jsClass gives them
   * when it extends or implements the owner.
   */
  @NotNull
  public static JSType fixGenericsByOwner(@NotNull JSType type, @NotNull PsiElement jsClass, @Nullable JSClass owner) {
    // No substitution for an object literal, an unknown owner, or a member of the class itself.
    if (!(jsClass instanceof JSClass) || owner == null || owner == jsClass) return type;
    return TypeScriptUtil.applyGenericsToType(type, (JSClass)jsClass, owner);
  }

  /**
   * The names of the types in the signature of the function: of its parameters and its result.
   */
  @NotNull
  public static List<String> getFunctionTypes(@NotNull JSFunction function) {
    final List<String> result = new ArrayList<>();
    for (JSParameterListElement parameter : function.getParameters()) {
      final JSType type = parameter.getJSType();
      // Parameters without a type are skipped; parameter types come first, then the return type.
      if (type != null) result.add(type.getTypeText(JSType.TypeTextFormat.CODE));
    }
    final JSType returnType = function.getReturnType();
    if (returnType != null) result.add(returnType.getTypeText(JSType.TypeTextFormat.CODE));
    return result;
  }

  /**
   * The generic arguments of the type an object literal is expected to be of, by the names of the
   * generic parameters they stand for; empty when it has none.
   */
  @NotNull
  public static JSTypeSubstitutor buildSubstitutorForLiteral(@Nullable JSObjectLiteralExpression literal) {
    if (literal == null) return JSTypeSubstitutor.EMPTY;
    final JSType expected = JSDialectSpecificHandlersFactory.findExpectedType(literal);
    // Only a generic expected type, such as Box<string>, carries arguments to map.
    if (!(expected instanceof JSGenericTypeImpl)) return JSTypeSubstitutor.EMPTY;
    final JSGenericTypeImpl genericType = (JSGenericTypeImpl)expected;
    final JSType baseType = genericType.getType();
    if (!(baseType instanceof JSResolvableType)) return JSTypeSubstitutor.EMPTY;
    final TypeScriptTypeParameterListOwner declaration =
      ((JSResolvableType)baseType).resolveType().getDeclarationOfType(TypeScriptTypeParameterListOwner.class);
    if (declaration == null) return JSTypeSubstitutor.EMPTY;
    final TypeScriptTypeParameter[] parameters = declaration.getTypeParameters();
    final List<JSType> arguments = genericType.getArguments();
    final JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    // Pairs parameters with arguments by position; extras on either side are ignored. For example,
    // Box<K, V> expected as Box<string> maps K to string and leaves V unmapped.
    for (int i = 0; i < parameters.length && i < arguments.size(); i++) {
      final String name = parameters[i].getName();
      if (name != null) substitutor.putForJSGenerics(name, arguments.get(i));
    }
    return substitutor;
  }
}
