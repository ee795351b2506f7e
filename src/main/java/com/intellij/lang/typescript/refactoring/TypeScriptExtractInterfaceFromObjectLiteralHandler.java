/*
 * Builds a TypeScript interface from the object literal at the caret. findObjectLiteral locates
 * the literal, invoke renders each property as a member of a type text such as {a: number;}, and
 * doExtract, inside a write command, either writes that text as the type annotation of the owning
 * field or variable or wraps the literal in a cast to it. The resulting type element then goes to
 * an anonymous TypeScriptExtractInterfaceFromTypeHandler. That handler names the interface after
 * the variable when there is one and performs the extraction.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.extractSuper.JSCustomExtractInterfaceHandler;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.JSInsertCastFix;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntObjectHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExtractInterfaceFromObjectLiteralHandler implements JSCustomExtractInterfaceHandler {
  @Override
  public boolean isAvailableOnEditorAndFile(@NotNull Editor editor, @NotNull PsiFile file) {
    // The action is offered only when a literal is found and it sits inside some statement.
    final JSObjectLiteralExpression objectLiteral = findObjectLiteral(editor, file);
    return objectLiteral != null
        && PsiTreeUtil.getParentOfType(objectLiteral, JSStatement.class) != null;
  }

  @Nullable
  private static JSObjectLiteralExpression findObjectLiteral(@NotNull Editor editor, @NotNull PsiFile file) {
    // When the caret is on an identifier directly under a variable, the variable's unparenthesized
    // initializer is returned. For example, with the caret on p in let p = ({x: 1}), the result is
    // {x: 1}. If that initializer is not an object literal, the result is null, without falling
    // back to the ancestor search below.
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    if (element != null && isValidElement(element)) {
      final PsiElement parent = element.getParent();
      if (parent instanceof JSVariable) {
        return ObjectUtils.tryCast(JSUtils.unparenthesize(((JSVariable)parent).getInitializer()), JSObjectLiteralExpression.class);
      }
    }

    // Otherwise the nearest object literal enclosing the caret element is used.
    return PsiTreeUtil.getParentOfType(element, JSObjectLiteralExpression.class);
  }

  private static boolean isValidElement(PsiElement element) {
    final IElementType elementType = PsiUtilCore.getElementType(element);
    if (elementType == JSTokenTypes.IDENTIFIER) return true;
    // Whitespace counts when it follows an identifier, so a caret just after a variable name still
    // works; the recursion steps back over whitespace siblings.
    if (elementType == JSTokenTypes.WHITE_SPACE) return isValidElement(element.getPrevSibling());
    return false;
  }

  @Override
  public void invoke(@NotNull Editor editor, @NotNull PsiFile file) {
    final JSObjectLiteralExpression literal = findObjectLiteral(editor, file);
    // invoke depends on isAvailableOnEditorAndFile having already found a literal here.
    assert literal != null;

    String separator = JSCodeStyleSettings.getSemicolon(file);
    // A blank code-style semicolon is replaced by a newline so that members in the generated type
    // text stay separated.
    if (StringUtil.isEmptyOrSpaces(separator)) separator = "\n";

    StringBuilder builder = new StringBuilder();
    builder.append("{");
    // Each property contributes its name followed by a signature or a type. For example, with ";"
    // as separator, {a: 1, f(x: number) { return "s"; }} yields roughly {a: number;f(x: number):
    // string;}, because getTypeText widens literal types.
    for (JSProperty property : literal.getProperties()) {
      builder.append(JSPsiImplUtils.getNameOrComputedPropertyName(property, false));

      // Methods keep their parameter list text verbatim. The return type comes from an explicit
      // annotation, or else from the inferred type; if neither exists, no return type is written.
      if (property instanceof JSFunction) {
        final JSParameterList parameterList = ((JSFunction)property).getParameterList();
        if (parameterList != null) {
          builder.append(parameterList.getText());

          final PsiElement returnTypeElement = ((JSFunction)property).getReturnTypeElement();
          if (returnTypeElement != null) {
            builder.append(": ").append(returnTypeElement.getText());
          }
          else {
            final JSType returnType = ((JSFunction)property).getReturnType();
            if (returnType != null) {
              builder.append(": ").append(getTypeText(returnType, literal));
            }
          }

          builder.append(separator);
        }
        else {
          // A function property without a parameter list falls back to the type of its value.
          addTypeTextOrAny(separator, builder, property);
        }
      }
      else {
        addTypeTextOrAny(separator, builder, property);
      }
    }
    builder.append("}");

    // Parentheses are skipped so that the parent is the real owner, such as the variable in let p
    // = ({...}), which doExtract tests for being a field or variable.
    PsiElement parent = literal.getParent();
    while (parent instanceof JSParenthesizedExpression) parent = parent.getParent();

    final PsiElement finalParent = parent;

    // The PSI changes in doExtract run as a single named write command on the file.
    WriteCommandAction.runWriteCommandAction(file.getProject(), JSBundle.message("extract.interface.command.name"), null, () -> {
      doExtract(editor, builder.toString(), finalParent, literal);
    }, file);
  }

  /**
   * The property name has already been appended; this adds ": type" plus the separator, using any
   * when the value's type cannot be computed.
   */
  private static void addTypeTextOrAny(String separator, StringBuilder builder, JSProperty property) {
    builder.append(": ");
    final JSType type = JSResolveUtil.getExpressionJSType(property.getValue());
    if (type != null) {
      builder.append(getTypeText(type, property));
    }
    else {
      builder.append("any");
    }
    builder.append(separator);
  }

  private static final String STUB_TYPE_NAME = "_$STUB$_";

  @NotNull
  private static String getTypeText(JSType type, PsiElement context) {
    // typeof types with foreign generic parameters are replaced by numbered stubs and restored as text afterwards
    TIntObjectHashMap<String> typeofTypes = new TIntObjectHashMap<>();
    Ref<Integer> counter = Ref.create(0);
    // Each qualifying typeof gets the next counter value, so the first becomes _$STUB$_0 and the
    // second _$STUB$_1. Its description is stored under that index.
    type = type.transformTypeHierarchy(hierarchyType -> {
      if (hierarchyType instanceof JSTypeofTypeImpl) {
        JSType evaluated = hierarchyType.substitute();
        if (JSTypeUtils.hasForeignGenericParameter(evaluated)) {
          String desc = ((JSTypeofTypeImpl)hierarchyType).getTypeofDesc(context);
          if (desc != null) {
            Integer index = counter.get();
            typeofTypes.put(index, desc);
            counter.set(index + 1);
            return JSNamedTypeFactory.createType(STUB_TYPE_NAME + index, hierarchyType.getSource(), JSContext.INSTANCE);

          }
        }
      }
      return hierarchyType;
    });
    // Literal types are widened before printing in code form; each stub name in the text is then
    // replaced with its recorded typeof description.
    String text = JSTypeUtils.widenLiteralTypes(type).getTypeText(JSType.TypeTextFormat.CODE);
    for (int key : typeofTypes.keys()) {
      text = text.replace(STUB_TYPE_NAME + key, typeofTypes.get(key));
    }
    return text;
  }

  /**
   * A missing annotation is suitable. Otherwise only an annotation of any, object or a member-less
   * record such as {} can be overwritten. Any other annotation sends doExtract down the cast path.
   */
  private static boolean isSuitableTypeElement(PsiElement typeDeclaration) {
    if (typeDeclaration == null) return true;
    if (!(typeDeclaration instanceof JSTypeDeclaration)) return false;
    final JSType parsed = ((JSTypeDeclaration)typeDeclaration).getJSType();
    return parsed instanceof JSAnyType ||
           parsed instanceof JSObjectType ||
           parsed instanceof JSRecordTypeImpl && !((JSRecordTypeImpl)parsed).hasMembers();
  }

  /**
   * Only fields, and variables whose parent is a var statement, receive the generated text as
   * their annotation.
   */
  private static boolean isSuitableParent(@NotNull PsiElement parent) {
    return parent instanceof JSField || parent instanceof JSVariable && parent.getParent() instanceof JSVarStatement;
  }

  private static void doExtract(@NotNull Editor editor,
                                @NotNull String typeDesc,
                                @NotNull PsiElement parent,
                                @NotNull JSObjectLiteralExpression literal) {
    // scope starts as the literal; in the cast branch it becomes the cast expression that replaces
    // it.
    PsiElement scope = literal;
    String derivedName = null;
    TypeScriptExtractNamedTypeHandler.Candidate typeCandidate;
    if (isSuitableParent(parent)
        && isSuitableTypeElement(((JSTypeDeclarationOwner)parent).getTypeElement())) {
      if (parent instanceof JSNamedElement) {
        derivedName = ((JSNamedElement)parent).getName();
      }
      // The generated text becomes the owner's type annotation. That annotation is then read back
      // as the candidate to extract.
      JSRefactoringUtil.setType((JSElement)parent, typeDesc);
      final JSTypeDeclaration typeElement = (JSTypeDeclaration)((JSTypeDeclarationOwner)parent).getTypeElement();
      assert typeElement != null;
      typeCandidate = new TypeScriptExtractNamedTypeHandler.Candidate(typeElement, null);
    }
    else {
      // The literal is replaced by a cast of its own text to the generated type, and the type
      // element is taken from that new cast.
      final String castText = JSInsertCastFix.getCast(typeDesc, literal.getText(), parent);
      final JSExpression expression = JSPsiElementFactory.createJSExpression(castText, parent);
      scope = literal.replace(expression);
      // A const cast gives null here, which the assert rejects.
      final TypeScriptType type = getTypeElementFromCast(scope);
      assert type != null;
      typeCandidate = new TypeScriptExtractNamedTypeHandler.Candidate(type, null);
    }

    final String finalDerivedName = derivedName;
    // With a derived name, the only candidate is that name capitalized and made unique in scope;
    // for example, a variable point suggests Point. Without one, the default naming is used.
    TypeScriptExtractInterfaceFromTypeHandler handler = new TypeScriptExtractInterfaceFromTypeHandler() {
      @Override
      @NotNull
      protected List<String> getNameCandidates(@NotNull JSElement scope, JSType jsType) {
        if (finalDerivedName != null) {
          return Collections.singletonList(JSNameSuggestionsUtil.ensureUniqueVariableName(StringUtil.capitalize(finalDerivedName), scope, new HashSet<>(), false));
        }
        return super.getNameCandidates(scope, jsType);
      }
    };
    // Candidate adjustment rewrites typeof types first; the scope and generics used for extraction
    // are then computed from the adjusted candidate.
    typeCandidate = handler.adjustCandidate(typeCandidate);
    final Pair<JSElement,TypeScriptExtractNamedTypeHandler.GenericsInfo> scopeAndGenerics =
      TypeScriptExtractNamedTypeHandler.getScopeAndGenerics(typeCandidate);

    // This call receives the literal or cast scope together with the generics info computed above;
    // its return value is not used.
    TypeScriptExtractNamedTypeHandler
      .getScopeAndGenerics(scope, null, Ref.create(), scopeAndGenerics.second);

    // Extraction runs for this single type element, with an empty list of other occurrences.
    handler.invokeForOccurrences(editor,
                                 typeCandidate,
                                 ContainerUtil.emptyList(),
                                 scopeAndGenerics.first,
                                 scopeAndGenerics.second);
  }

  /**
   * The cast produced by getCast may be wrapped in one pair of parentheses, which is unwrapped
   * before the type is read.
   */
  private static TypeScriptType getTypeElementFromCast(PsiElement expression) {
    if (expression instanceof JSParenthesizedExpression) {
      expression = ((JSParenthesizedExpression)expression).getInnerExpression();
    }

    assert expression instanceof TypeScriptCastExpression;
    return ((TypeScriptCastExpression)expression).isConstCast() ? null : ((TypeScriptCastExpression)expression).getType();
  }
}
