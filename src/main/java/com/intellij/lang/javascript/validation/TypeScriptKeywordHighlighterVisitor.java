/*
 * Extends the JavaScript keyword highlighter in two ways. It widens the set of modifier tokens
 * that get coloured, and it colours the leading keyword of type aliases and modules before each
 * visit carries on into the base class. Both constructors end in the base constructor, which
 * receives the highlighter that picks the colours.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.highlighting.TypeScriptHighlighter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Keyword colouring for TypeScript: the modifiers "declare", "abstract" and "readonly", "type" of a
 * type alias, "namespace" and "module" of a module, on top of the JavaScript ones.
 */
public class TypeScriptKeywordHighlighterVisitor extends JSKeywordHighlighterVisitor {
  /**
   * getModifiers returns this list in place of the base one. That is why async, get, set and
   * static are listed again next to declare, abstract and readonly.
   */
  private static final Collection<IElementType> MODIFIERS =
    ContainerUtil.immutableList(JSTokenTypes.ASYNC_KEYWORD, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD, JSTokenTypes.STATIC_KEYWORD,
                                JSTokenTypes.DECLARE_KEYWORD, JSTokenTypes.ABSTRACT_KEYWORD, JSTokenTypes.READONLY_KEYWORD);

  public TypeScriptKeywordHighlighterVisitor(@NotNull AnnotationHolder holder) {
    // The public constructor always uses a TypeScript highlighter built with false. The protected
    // one lets subclasses supply a different highlighter.
    this(holder, new TypeScriptHighlighter(false));
  }

  protected TypeScriptKeywordHighlighterVisitor(@NotNull AnnotationHolder holder, @NotNull JSHighlighter highlighter) {
    super(holder, highlighter);
  }

  @NotNull
  @Override
  protected Collection<IElementType> getModifiers() {
    return MODIFIERS;
  }

  @Override
  public void visitTypeScriptTypeAlias(TypeScriptTypeAlias typeAlias) {
    // Colours the type keyword that opens the alias. The super call then continues the usual visit
    // of its children.
    highlightChildKeywordOfType(typeAlias, JSTokenTypes.TYPE_KEYWORD);
    super.visitTypeScriptTypeAlias(typeAlias);
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule module) {
    // Both keywords are asked for, since a module may be declared with either namespace or module.
    highlightChildKeywordOfType(module, JSTokenTypes.NAMESPACE_KEYWORD);
    highlightChildKeywordOfType(module, JSTokenTypes.MODULE_KEYWORD);
    super.visitTypeScriptModule(module);
  }
}
