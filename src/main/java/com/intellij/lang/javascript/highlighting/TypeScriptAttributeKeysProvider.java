/*
 * Swaps TypeScript highlighter keys in for the JavaScript provider's defaults on classes, members,
 * variables and parameters. For resolved references it pairs a key with a short description string
 * for a few TypeScript-only element kinds. Some of those keys come straight from the TypeScript
 * highlighter and others are passed through the highlighter given by the caller.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil.TextAttributeKeyInfo;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAttributeKeysProvider extends JSTextAttributeKeysProvider {

  @Override
  public TextAttributesKey getTextAttributesKeyForClass() {
    return TypeScriptHighlighter.TS_CLASS;
  }

  @Override
  public TextAttributesKey getTextAttributesKeyForInstanceMethod() {
    return TypeScriptHighlighter.TS_INSTANCE_MEMBER_FUNCTION;
  }

  @Override
  public TextAttributesKey getTextAttributesKeyForInstanceField() {
    return TypeScriptHighlighter.TS_INSTANCE_MEMBER_VARIABLE;
  }

  @Override
  public TextAttributesKey getAttributesKeyForLocalVariable() {
    return TypeScriptHighlighter.TS_LOCAL_VARIABLE;
  }

  @Override
  public TextAttributesKey getAttributesKeyForGlobalVariable() {
    return TypeScriptHighlighter.TS_GLOBAL_VARIABLE;
  }

  @Override
  public TextAttributesKey getAttributesKeyForParameter() {
    return TypeScriptHighlighter.TS_PARAMETER;
  }

  @Override
  @Nullable
  public TextAttributeKeyInfo getTextAttributeKeyInfoForResolveResult(@NotNull PsiElement resolve, JSHighlighter highlighter) {
    if (resolve instanceof TypeScriptModule) {
      // Module names use the TypeScript module key as is, without going through the highlighter's
      // mapping.
      return new TextAttributeKeyInfo(TypeScriptHighlighter.TS_MODULE_NAME, "moduleName");
    }
    if (resolve instanceof TypeScriptPropertySignature) {
      // Property signatures are coloured like instance member variables. The key is passed through
      // the given highlighter's getMappedKey, so the highlighter must be non-null on this path and
      // the next.
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE),
                                      "TypeScript property signature");
    }
    else if (resolve instanceof TypeScriptGenericOrMappedTypeParameter) {
      // Generic and mapped type parameters share the TypeScript type parameter key, mapped through
      // the same highlighter.
      return new TextAttributeKeyInfo(highlighter.getMappedKey(TypeScriptHighlighter.TS_TYPE_PARAMETER),
                                      "TypeScript type parameter");
    }
    return null;
  }
}
