/*
 * Extracts a selected type into a type alias declaration. The alias is written as text of the form
 * type Name<generics> = type, plus the file's code-style semicolon, and parsed into a declaration
 * node. Before that, the superclass simplification runs and every this type in the result is
 * swapped for a mapped name. Every infer type that has an entry in the supplied name map is
 * swapped the same way.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.introduceVariable.JSCustomIntroduceVariableHandler;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExtractTypeAliasHandler extends TypeScriptExtractNamedTypeHandler
    implements JSCustomIntroduceVariableHandler {

  public TypeScriptExtractTypeAliasHandler(@NotNull final JSIntroduceTargetChooser<JSTypeDeclaration> typeChooser, @NotNull final ReplaceAllChooser chooser) {
    super(typeChooser, chooser);
  }

  public TypeScriptExtractTypeAliasHandler() {
  }

  @Override
  @NotNull
  protected JSClass buildTypeDeclarationFromText(@NotNull final String typeName, @NotNull final String genericsText, @NotNull final String typeText, @NotNull final PsiElement context) {
    // With typeName Pair, genericsText <T> and typeText [T, T], this yields type Pair<T> = [T, T],
    // followed by the semicolon string the code style gives for the containing file.
    final String text = String.format("type %s%s = %s%s", typeName, genericsText, typeText, JSCodeStyleSettings.getSemicolon(context.getContainingFile()));
    // The alias declaration is produced through the class factory, which is why the result is
    // typed as JSClass.
    return JSPsiElementFactory.createJSClass(text, context);
  }

  @Override
  protected boolean shouldForceSemicolons() {
    return false;
  }

  @Override
  @NotNull
  protected JSTypeDeclaration getSimplifiedType(@NotNull final JSTypeDeclaration targetType, Map<String, String> thisName) {
    return replaceThisType(thisName, super.getSimplifiedType(targetType, thisName));
  }

  /**
   * If the root itself is replaceable, its replacement is returned, because replace puts a new
   * node in the tree and the old root is no longer part of it. Otherwise each nested this or infer
   * type is replaced in place and the original root is returned.
   */
  static JSTypeDeclaration replaceThisType(Map<String, String> thisName, JSTypeDeclaration type) {
    final JSTypeDeclaration replacementType = createReplacementType(thisName, type);
    if (replacementType != null) {
      return replacementType;
    }

    // Matches are collected into a list first, so replacing nodes does not change the tree while
    // the traverser is still walking it.
    SyntaxTraverser.psiTraverser(type).filter(Conditions.instanceOf(TypeScriptThisType.class, TypeScriptInferType.class)).toList().forEach(element -> {
      createReplacementType(thisName, element);
    });
    return type;
  }

  /**
   * Looks up a this type under one fixed key and an infer type under a key built from its variable
   * name. An infer type with no map entry is left unchanged and yields null, as does any other
   * kind of node; otherwise the node returned by replace is passed back.
   */
  private static JSTypeDeclaration createReplacementType(Map<String, String> thisName, PsiElement type) {
    if (type instanceof TypeScriptThisType) {
      return (JSTypeDeclaration)type.replace(JSPsiElementFactory.createTypeScriptType(thisName.get("_tmp_WS_TThis"), type));
    }
    else if (type instanceof TypeScriptInferType) {
      final String replacementName = thisName.get("_tmp_WS_TInfer" + ((TypeScriptInferType)type).getVariableName());
      return replacementName == null ? null : (JSTypeDeclaration)type.replace(JSPsiElementFactory.createTypeScriptType(replacementName, type));
    }
    return null;
  }
}
