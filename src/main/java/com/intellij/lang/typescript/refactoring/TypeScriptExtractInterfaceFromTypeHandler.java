/*
 * Specializes named-type extraction to produce an interface. Only object type literals are
 * accepted as candidates. Before extraction, typeof types inside the candidate are replaced by the
 * text of their substituted type, and the this type is rewritten in the simplified type. The
 * declaration is emitted as interface text and parsed into a class element.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.extractSuper.JSCustomExtractInterfaceHandler;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExtractInterfaceFromTypeHandler extends TypeScriptExtractNamedTypeHandler implements JSCustomExtractInterfaceHandler {
  public TypeScriptExtractInterfaceFromTypeHandler(@NotNull JSIntroduceTargetChooser<JSTypeDeclaration> typeChooser,
                                                   @NotNull ReplaceAllChooser chooser) {
    super(typeChooser, chooser);
  }

  public TypeScriptExtractInterfaceFromTypeHandler() {
    super();
  }

  @Override
  @NotNull
  protected JSClass buildTypeDeclarationFromText(@NotNull String typeName,
                                                 @NotNull String genericsText,
                                                 @NotNull String typeText,
                                                 @NotNull PsiElement context) {
    // For example, a typeName of Point, genericsText of <T>, typeText of {x: T} and a semicolon of
    // ";" give interface Point<T>{x: T}; as the parsed text.
    final String text = "interface " + typeName + genericsText + typeText + JSCodeStyleSettings.getSemicolon(context.getContainingFile());
    return JSPsiElementFactory.createJSClass(text, context);
  }

  @Override
  protected boolean isAcceptableType(@NotNull JSTypeDeclaration declaration) {
    // The parent's checks still apply, and the declaration must additionally be an object type
    // literal, since only that maps to an interface body.
    return super.isAcceptableType(declaration) && declaration instanceof TypeScriptObjectType;
  }

  @Override
  protected Candidate adjustCandidate(Candidate target) {
    target = super.adjustCandidate(target);

    final JSTypeDeclaration type = target.type;
    // A candidate that is itself a typeof is swapped for its replacement. Otherwise every nested
    // typeof is replaced in place, and the list is collected before any tree edits begin.
    if (type instanceof TypeScriptTypeofType) {
      return new Candidate(replaceTypeof((TypeScriptTypeofType)type), null);
    }

    SyntaxTraverser
      .psiTraverser(type)
      .filter(TypeScriptTypeofType.class)
      .toList()
      .forEach(t -> replaceTypeof(t));
    return target;
  }

  @NotNull
  private static JSTypeDeclaration replaceTypeof(@NotNull TypeScriptTypeofType typeofType) {
    // The typeof is replaced by parsed type text only when substitution returns a different
    // object; otherwise the original element is returned unchanged.
    final JSType typeof = typeofType.getJSType();
    final JSType optimized = typeof.substitute();
    if (optimized != typeof) {
      return (JSTypeDeclaration)typeofType
        .replace(JSPsiElementFactory.createTypeScriptType(optimized.getTypeText(JSType.TypeTextFormat.CODE), typeofType));
    }
    return typeofType;
  }

  @Override
  @NotNull
  protected JSTypeDeclaration getSimplifiedType(@NotNull final JSTypeDeclaration targetType, Map<String, String> thisName) {
    // After the parent's simplification, this types are rewritten using the thisName map.
    return TypeScriptExtractTypeAliasHandler
      .replaceThisType(thisName, super.getSimplifiedType(targetType, thisName));
  }
}
