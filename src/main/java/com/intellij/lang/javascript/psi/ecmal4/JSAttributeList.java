package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modifiers, attributes and decorators of a declaration.
 */
public interface JSAttributeList extends JSElement, StubBasedPsiElement<JSAttributeListStub> {
  /**
   * Never null: when no access keyword is written, a default is given; getExplicitAccessType
   * returns only the written one.
   */
  @NotNull
  AccessType getAccessType();

  /**
   * The access type written in the code, or null if none is written.
   */
  @Nullable
  AccessType getExplicitAccessType();

  /**
   * Implementations may answer from the stub without loading the tree, while findModifierElement
   * always needs the written keyword element.
   */
  boolean hasModifier(@NotNull ModifierType modifier);

  /**
   * The keyword of the modifier, or null if the list has no such keyword.
   */
  @Nullable
  PsiElement findModifierElement(@NotNull ModifierType modifier);

  @NotNull
  JSAttribute[] getAttributes();

  @NotNull
  JSAttribute[] getAttributesByName(@NotNull String name);

  @Nullable
  JSAttribute findAttributeByName(@NotNull String name);

  @NotNull
  ES6Decorator[] getDecorators();

  /**
   * The namespace an ActionScript declaration belongs to, as written.
   */
  @Nullable
  String getNamespace();

  @Nullable
  JSReferenceExpression getNamespaceElement();

  @Nullable
  JSConditionalCompileVariableReference getConditionalCompileVariableReference();

  /**
   * Whether the name of the declaration is private by its # prefix.
   */
  boolean hasPrivateSharp();

  /**
   * Each access level carries the visibility icon shown for declarations that have that access.
   */
  enum AccessType {
    PACKAGE_LOCAL(PlatformIcons.PACKAGE_LOCAL_ICON),
    PUBLIC(PlatformIcons.PUBLIC_ICON),
    PROTECTED(PlatformIcons.PROTECTED_ICON),
    PRIVATE(PlatformIcons.PRIVATE_ICON);

    private final Icon myIcon;

    AccessType(@NotNull Icon icon) {
      myIcon = icon;
    }

    @NotNull
    public Icon getIcon() {
      return myIcon;
    }
  }

  /**
   * INTRINSIC has no token of its own, so findModifierElement never finds an element for it.
   * GENERATOR is matched by the star token.
   */
  enum ModifierType {
    DYNAMIC("dynamic"), OVERRIDE("override"), NATIVE("native"), INTRINSIC("intrinsic"), FINAL("final"), VIRTUAL("virtual"),
    STATIC("static"), ABSTRACT("abstract"), DECLARE("declare"), READONLY("readonly"), ASYNC("async"), GENERATOR("*"),
    EXPORT("export"), DEFAULT("default"), GET("get"), SET("set");

    /**
     * The modifier as it is written; a generator is marked by a star.
     */
    @NotNull
    public final String keyword;

    ModifierType(@NotNull String keyword) {
      this.keyword = keyword;
    }
  }
}
