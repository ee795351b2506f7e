/*
 * Copies the modifiers of a declaration into plain values, lets callers change them, then writes
 * them back. To write them it builds their text, parses a throwaway declaration of the same kind
 * with that text, and swaps that declaration's attribute list in for the owner's. The constructor
 * reads, the override and remove methods edit, computeText renders and applyTo writes. Every step
 * after the constructor works only on the copied state, so a wrapper read from one declaration can
 * be applied to another.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A copy of the modifiers of a declaration that can be changed and then written to a declaration:
 * its access (a keyword or an ActionScript namespace), its modifiers like static or async, and its
 * metadata attributes or decorators.
 */
public class JSAttributeListWrapper {
  /**
   * The order the modifiers are written in.
   */
  private static final JSAttributeList.ModifierType[] PREFIX_MODIFIERS = {
    JSAttributeList.ModifierType.EXPORT, JSAttributeList.ModifierType.DEFAULT, JSAttributeList.ModifierType.DECLARE
  };
  /**
   * These are written after the access keyword or namespace, in this order. STATIC and ASYNC give
   * "static async", taken from the lowercased enum names.
   */
  private static final JSAttributeList.ModifierType[] MODIFIERS = {
    JSAttributeList.ModifierType.STATIC, JSAttributeList.ModifierType.ABSTRACT, JSAttributeList.ModifierType.OVERRIDE,
    JSAttributeList.ModifierType.FINAL, JSAttributeList.ModifierType.VIRTUAL, JSAttributeList.ModifierType.DYNAMIC,
    JSAttributeList.ModifierType.NATIVE, JSAttributeList.ModifierType.INTRINSIC, JSAttributeList.ModifierType.READONLY,
    JSAttributeList.ModifierType.ASYNC
  };

  /**
   * An EnumSet, so adding a modifier twice keeps one copy.
   */
  private final Set<JSAttributeList.ModifierType> myModifiers = EnumSet.noneOf(JSAttributeList.ModifierType.class);
  /**
   * Source text of the metadata attributes, then of the decorators; computeText writes them first,
   * unchanged.
   */
  private final List<String> myAttributes = new ArrayList<>();
  /**
   * Null when the declaration wrote no access keyword.
   */
  @Nullable private JSAttributeList.AccessType myAccessType;
  /**
   * When set, computeText writes it instead of the access keyword.
   */
  @Nullable private String myNamespace;

  public JSAttributeListWrapper(@NotNull JSAttributeListOwner owner) {
    this(owner.getAttributeList());
  }

  public JSAttributeListWrapper(@Nullable JSAttributeList attributeList) {
    // A missing list leaves the wrapper empty, so applying it writes only what callers add.
    if (attributeList == null) return;
    // Every modifier type is checked, not just a fixed few.
    for (JSAttributeList.ModifierType type : JSAttributeList.ModifierType.values()) {
      if (attributeList.hasModifier(type)) myModifiers.add(type);
    }
    // Only an access written down is kept; a default one is left to the declaration's place.
    if (attributeList.getNode().findChildByType(JSTokenTypes.ACCESS_MODIFIERS) != null) {
      myAccessType = attributeList.getAccessType();
    }
    myNamespace = attributeList.getNamespace();
    for (JSAttribute attribute : attributeList.getAttributes()) {
      myAttributes.add(attribute.getText());
    }
    for (PsiElement decorator : attributeList.getDecorators()) {
      myAttributes.add(decorator.getText());
    }
  }

  public void overrideModifier(@NotNull JSAttributeList.ModifierType modifier, boolean value) {
    if (value) {
      myModifiers.add(modifier);
    }
    else {
      myModifiers.remove(modifier);
    }
  }

  public void overrideAccessType(@Nullable JSAttributeList.AccessType accessType) {
    // The namespace is cleared because computeText writes a namespace in preference to any access
    // type.
    myAccessType = accessType;
    myNamespace = null;
  }

  /**
   * Drops the access keyword or namespace, so that the declaration gets the default access.
   */
  public void removeAccessModifier() {
    myAccessType = null;
    myNamespace = null;
  }

  /**
   * Drops the metadata attributes and decorators.
   */
  public void removeOriginalAttributes() {
    myAttributes.clear();
  }

  /**
   * The text of the modifiers for the declaration, in the given dialect; with modifiersOnly the
   * attributes and decorators are left out.
   */
  @NotNull
  public String computeText(@NotNull JSAttributeListOwner owner, @Nullable DialectOptionHolder dialect, boolean modifiersOnly) {
    final List<String> parts = new ArrayList<>();
    // Order of the result: attributes and decorators first, then export, default and declare, then
    // the namespace or the access keyword, then the other modifiers.
    if (!modifiersOnly) parts.addAll(myAttributes);
    for (JSAttributeList.ModifierType type : PREFIX_MODIFIERS) {
      if (myModifiers.contains(type)) parts.add(StringUtil.toLowerCase(type.name()));
    }
    if (myNamespace != null) {
      parts.add(myNamespace);
    }
    else if (myAccessType != null && (dialect == null || dialect.hasFeature(JSLanguageFeature.VISIBILITY_MODIFIERS))) {
      final String keyword = JSVisibilityUtil.accessTypeToKeyword(myAccessType, dialect);
      if (!keyword.isEmpty()) parts.add(keyword);
    }
    for (JSAttributeList.ModifierType type : MODIFIERS) {
      if (myModifiers.contains(type)) parts.add(StringUtil.toLowerCase(type.name()));
    }
    // Parts are joined by single spaces; with nothing to write, the text is empty.
    return StringUtil.join(parts, " ");
  }

  /**
   * Writes the modifiers to the declaration, in place of the ones it has.
   */
  public void applyTo(@NotNull JSAttributeListOwner owner) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(owner);
    final String text = computeText(owner, dialect, false);
    final JSAttributeList newList = createAttributeList(owner, text, dialect);
    // When no attribute list can be parsed from the text, the declaration is left as it is.
    if (newList == null) return;

    final JSAttributeList oldList = owner.getAttributeList();
    if (oldList != null) {
      // replace returns the inserted copy, whose neighbours are checked next.
      final PsiElement replaced = oldList.replace(newList);
      // Non-empty modifiers need whitespace before the rest of the declaration, as in "static
      // f()".
      if (!text.isEmpty() && !(replaced.getNextSibling() instanceof PsiWhiteSpace)) {
        replaced.getParent().addAfter(createSpace(), replaced);
      }
      else if (text.isEmpty() && replaced.getNextSibling() instanceof PsiWhiteSpace &&
               replaced.getPrevSibling() instanceof PsiWhiteSpace) {
        // With no modifiers left and whitespace on both sides, the space after is dropped so that
        // two blanks do not remain.
        replaced.getNextSibling().delete();
      }
    }
    else if (!text.isEmpty()) {
      final PsiElement anchor = owner.getFirstChild();
      owner.addBefore(newList, anchor);
      owner.addBefore(createSpace(), anchor);
    }
  }

  @NotNull
  private static PsiElement createSpace() {
    return ASTFactory.whitespace(" ").getPsi();
  }

  /**
   * Parses a declaration like the owner with the modifiers and takes its attribute list.
   */
  @Nullable
  private static JSAttributeList createAttributeList(@NotNull JSAttributeListOwner owner, @NotNull String text,
                                                     @Nullable DialectOptionHolder dialect) {
    final String prefix = text.isEmpty() ? "" : text + " ";
    final boolean actionScript = dialect != null && dialect.isECMA4;
    // A variable declared in a statement is judged by where its statement sits, so a class field
    // counts as a class member.
    final PsiElement container = owner instanceof JSVariable && ((JSVariable)owner).getStatement() != null
                                 ? ((JSVariable)owner).getStatement().getParent() : owner.getParent();
    final boolean classMember = container instanceof JSClass;

    final PsiElement dummy;
    if (owner instanceof JSParameter) {
      // A parameter is parsed inside a function, for example "function f(public p) {}" for the
      // text "public". The first parameter's list is returned, or null when no parameter was
      // parsed.
      final JSFunction function = (JSFunction)JSPsiElementFactory.createJSSourceElement("function f(" + prefix + "p) {}", owner);
      return function.getParameterVariables().length > 0 ? function.getParameterVariables()[0].getAttributeList() : null;
    }
    else if (owner instanceof JSClass) {
      final String declaration = ((JSClass)owner).isInterface() ? "interface A {}" : "class A {}";
      // Classes and interfaces are parsed as themselves, with the prefix before the keyword.
      return JSPsiElementFactory.createJSSourceElement(prefix + declaration, owner, JSClass.class).getAttributeList();
    }
    else if (owner instanceof JSFunction && classMember) {
      // ActionScript members need the "function" keyword. The text "static" gives "class A {
      // static function f() {} }" there and "class A { static f() {} }" elsewhere.
      dummy = JSPsiElementFactory.createJSClass("class A { " + prefix + (actionScript ? "function " : "") + "f() {} }", owner);
    }
    else if (owner instanceof JSFunction) {
      dummy = JSPsiElementFactory.createJSSourceElement(prefix + "function f() {}", owner);
    }
    else if (classMember) {
      // Class fields likewise need "var" in ActionScript.
      dummy = JSPsiElementFactory.createJSClass("class A { " + prefix + (actionScript ? "var " : "") + "a; }", owner);
    }
    else {
      // Anything else is parsed as a top-level variable, such as "export var a;".
      dummy = JSPsiElementFactory.createJSSourceElement(prefix + "var a;", owner);
    }
    return findMemberAttributeList(dummy);
  }

  @Nullable
  private static JSAttributeList findMemberAttributeList(@NotNull PsiElement dummy) {
    // In a class, the list is taken from the first member that owns one. A variable's list lives
    // on its var statement. Null comes back when that holder owns no list or no member qualifies.
    if (dummy instanceof JSClass) {
      for (PsiElement member : ((JSClass)dummy).getMembers()) {
        if (member instanceof JSAttributeListOwner) {
          final PsiElement holder = member instanceof JSVariable && ((JSVariable)member).getStatement() != null
                                    ? ((JSVariable)member).getStatement() : member;
          return holder instanceof JSAttributeListOwner ? ((JSAttributeListOwner)holder).getAttributeList() : null;
        }
      }
      return null;
    }
    if (dummy instanceof JSAttributeListOwner) return ((JSAttributeListOwner)dummy).getAttributeList();
    if (dummy instanceof JSVarStatement) return ((JSVarStatement)dummy).getAttributeList();
    // As a last resort, the first attribute list found anywhere inside the parsed element.
    return PsiTreeUtil.findChildOfType(dummy, JSAttributeList.class);
  }
}
