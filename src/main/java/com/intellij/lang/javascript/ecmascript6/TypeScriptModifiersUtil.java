/*
 * Decides whether a TypeScript modifier keyword token may appear on a given declaration: a class
 * or enum, a variable or parameter, a function, a type member or an import. Each isAllow method
 * first checks its own kind-specific token sets, then most fall back to isAllowCommon, which
 * permits export and a correctly placed declare only at top level. getModifierErrorMessage picks
 * the text to report when a check fails.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class TypeScriptModifiersUtil {

  public static final TokenSet ALLOW_GLOBAL_CLASS_MODIFIERS = TokenSet.create(JSTokenTypes.EXPORT_KEYWORD);
  public static final TokenSet ALLOW_CLASS_FIELD_MODIFIERS = TokenSet.orSet(JSTokenTypes.ACCESS_MODIFIERS,
                                                                            TokenSet.create(JSTokenTypes.STATIC_KEYWORD,
                                                                                            JSTokenTypes.READONLY_KEYWORD,
                                                                                            JSTokenTypes.ABSTRACT_KEYWORD));
  public static final TokenSet ALLOW_CONSTRUCTOR_FIELD_MODIFIERS = TokenSet.orSet(JSTokenTypes.ACCESS_MODIFIERS,
                                                                                   TokenSet.create(JSTokenTypes.READONLY_KEYWORD));
  public static final TokenSet ALLOW_CLASS_METHOD_MODIFIERS = TokenSet.orSet(JSTokenTypes.ACCESS_MODIFIERS,
                                                                             TokenSet.create(JSTokenTypes.STATIC_KEYWORD,
                                                                                             JSTokenTypes.ABSTRACT_KEYWORD,
                                                                                             JSTokenTypes.ASYNC_KEYWORD));

  public static final TokenSet ALLOW_GLOBAL_COMMON_MODIFIERS = TokenSet.create(JSTokenTypes.EXPORT_KEYWORD);

  /**
   * const is accepted on any enum whether or not it is top level; abstract, export and declare are
   * accepted only at top level, and abstract only on a TypeScriptClass.
   */
  public static boolean isAllowClassModifier(JSClass classElement,
                                             IElementType elementType, boolean isTopLevel) {
    if (isConstEnum(classElement, elementType)) return true;

    if (isTopLevel && elementType == JSTokenTypes.ABSTRACT_KEYWORD && classElement instanceof TypeScriptClass) {
      return true;
    }

    if (isTopLevel && (ALLOW_GLOBAL_CLASS_MODIFIERS.contains(elementType) || isCorrectDeclareModifierPlace(classElement, elementType))) {
      return true;
    }

    return false;
  }

  public static boolean isConstEnum(JSClass element, IElementType elementType) {
    return elementType == JSTokenTypes.CONST_KEYWORD && element instanceof TypeScriptEnum;
  }

  public static boolean isCorrectDeclareModifierPlace(final PsiElement element, final IElementType elementType) {
    // True only for the declare keyword, and only when the element's parent is not itself an
    // ambient declaration as judged by TypeScriptPsiUtil; every other token yields false.
    if (elementType == JSTokenTypes.DECLARE_KEYWORD && !TypeScriptPsiUtil.isAmbientDeclaration(element.getParent())) return true;
    return false;
  }


  public static boolean isAllowVariableModifier(PsiElement variableOrDeclaration,
                                              IElementType elementType, boolean isTopLevel) {

    // For a parameter carrying an access modifier or readonly, the answer is settled here: true
    // only if its declaring function exists and is a constructor, with no fall-through to the
    // common check. Other tokens on a parameter, such as export, go on to isAllowCommon.
    if (variableOrDeclaration instanceof JSParameter &&
        ALLOW_CONSTRUCTOR_FIELD_MODIFIERS.contains(elementType)) {
      final JSFunction function = ((JSParameter)variableOrDeclaration).getDeclaringFunction();
      return function != null && function.isConstructor();
    }

    // Class fields are var statements whose direct parent is the class; they accept access
    // modifiers plus static, readonly and abstract regardless of nesting.
    if (variableOrDeclaration instanceof JSVarStatement && variableOrDeclaration.getParent() instanceof JSClass &&
        ALLOW_CLASS_FIELD_MODIFIERS.contains(elementType)) {
      return true;
    }

    if (isAllowCommon(variableOrDeclaration, elementType, isTopLevel)) {
      return true;
    }
    return false;
  }

  public static boolean isAllowFunctionModifier(JSFunction function, IElementType elementType, boolean isTopLevel) {
    // Checked before the class-method set, which contains static, so a static constructor is
    // rejected even inside a class.
    if (function.isConstructor() && elementType == JSTokenTypes.STATIC_KEYWORD) return false;
    if (function.getParent() instanceof JSClass && ALLOW_CLASS_METHOD_MODIFIERS.contains(elementType)) {
      return true;
    }
    // async is accepted on any function at any level, even where isAllowCommon would refuse it.
    if (isAllowCommon(function, elementType, isTopLevel) || elementType == JSTokenTypes.ASYNC_KEYWORD) {
      return true;
    }
    return false;
  }

  public static boolean isAllowTypeSignature(TypeScriptTypeMember signature, IElementType elementType, boolean isTopLevel) {
    // readonly is allowed only on index and property signatures; method or call signatures get
    // only the top-level common modifiers.
    if (
      (signature instanceof TypeScriptIndexSignature || signature instanceof TypeScriptPropertySignature) &&
      elementType == JSTokenTypes.READONLY_KEYWORD) {
      return true;
    }

    if (isAllowCommon(signature, elementType, isTopLevel)) {
      return true;
    }
    return false;
  }


  /**
   * Both branches need isTopLevel, so any nested element gets false here. For example, export at
   * top level is true, and declare at top level is true only when the parent is not ambient.
   */
  public static boolean isAllowCommon(final PsiElement element, final IElementType elementType, final boolean isTopLevel) {
    if (isTopLevel && TypeScriptModifiersUtil.isCorrectDeclareModifierPlace(element, elementType)) return true;
    if (isTopLevel && ALLOW_GLOBAL_COMMON_MODIFIERS.contains(elementType)) {
      return true;
    }
    return false;
  }

  /**
   * Imports accept only export, and only at top level; declare is not considered for them.
   */
  public static boolean isAllowImportModifier(IElementType elementType, boolean isTopLevel) {
    if (isTopLevel && ALLOW_GLOBAL_COMMON_MODIFIERS.contains(elementType)) {
      return true;
    }
    return false;
  }

  public static String getModifierErrorMessage(ASTNode modifierNode, boolean isTopLevel) {
    final IElementType elementType = modifierNode.getElementType();
    // At top level, a modifier other than abstract or declare gets the module-member message with
    // the modifier's own text; abstract, declare and every nested modifier get the generic
    // cannot-be-here message.
    return isTopLevel && elementType != JSTokenTypes.ABSTRACT_KEYWORD && elementType != JSTokenTypes.DECLARE_KEYWORD ?
           JSBundle.message("typescript.validation.message.invalid.module.member.modifier", modifierNode.getText()) :
           JSBundle.message("typescript.validation.message.invalid.modifier.cannot.be.here");
  }
}
