/*
 * Models a named JavaScript symbol that has no syntax tree node of its own, with an optional kind,
 * an optional provider element and a type given either as a ready JSType or as type source text.
 * The type text is parsed again on every getJSType call, and getType, getTypeString and the icon
 * all depend on that result. The provider acts as parent, navigation target and language source,
 * and the element falls back to itself or to defaults when the provider is absent. Most
 * declaration traits are fixed constants: public access, not deprecated, not const, not a class or
 * interface, no namespace. Equality and hashing cover every field plus the concrete class.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;

import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLocalImplicitElementImpl extends FakePsiElement
  implements JSImplicitElement, JSTypeInfoOwner {

  @NotNull protected final String myName;

  @Nullable protected final JSType myType;

  @Nullable protected final PsiElement myProvider;
  /**
   * When null, getType derives the kind from the type instead.
   */
  @Nullable protected final Type myKind;
  /**
   * Set only by the string constructor and turned into a JSType by getJSType.
   */
  @Nullable
  private final String myTypeString;

  /**
   * Leaves the type string null, so only jsType can supply a type here.
   */
  public JSLocalImplicitElementImpl(@NotNull String _name,
                                    @Nullable JSType jsType,
                                    @Nullable PsiElement provider,
                                    @Nullable Type kind
  ) {
    myName = _name;
    myType = jsType;
    myProvider = provider;
    myKind = kind;
    myTypeString = null;
  }

  /**
   * Kind is left null, so getType later picks Function or Property from the parsed type string.
   */
  public JSLocalImplicitElementImpl(@NotNull final String name, @NotNull final String jsType, @NotNull final PsiElement provider){
    myName = name;
    myType = null;
    myTypeString = jsType;
    myProvider = provider;
    myKind = null;
  }

  @Override
  public @Nullable
  JSQualifiedName getNamespace() {
    return null;
  }

  @Override
  public @NotNull JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.buildJSNamespace(this);
  }

  @Override
  public @NotNull Type getType() {
    // An explicit kind wins over any type; with no kind, a null type fails the instanceof test and
    // yields Property.
    if (myKind != null) {
      return myKind;
    }
    // The type comes from getJSType, so an element built from a type string is classified too.
    return getJSType() instanceof JSFunctionType ? Type.Function : Type.Property;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull String getQualifiedName() {
    // Same as getName: the element carries no qualifier, matching the null namespace.
    return myName;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  @Override
  public @NotNull JSContext getJSContext() {
    return JSContext.INSTANCE;
  }

  @Override
  public @NotNull JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public @NotNull JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.NONE;
  }

  @Override
  public @Nullable String getTypeString() {
    JSType type = getJSType();
    // Returns null when neither a JSType nor a type string was given.
    return type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
  }

  @Override
  public boolean hasMinorImportance() {
    return false;
  }

  @Override
  public boolean isConst() {
    return false;
  }

  public @Nullable Icon getIcon(boolean open) {
    // The icon follows getType, so it changes with the explicit kind or the parsed type.
    return JSImplicitElementImpl.getIconForType(getType(), this);
  }

  @Override
  public @Nullable String getUserString() {
    return myName;
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent, @NotNull PsiElement place) {
    // Offers only this element and ignores lastParent and place; a false result from the processor
    // stops the walk.
    return processor.execute(this, state);
  }

  @Override
  public PsiElement getParent() {
    // May be null for elements built through the first constructor without a provider.
    return myProvider;
  }

  @Override
  public @NotNull Language getLanguage() {
    return JSImplicitElementImpl.doGetLanguage(myProvider);
  }

  @Override
  public @NotNull PsiElement getNavigationElement() {
    // Without a provider, navigation stays on this element.
    return myProvider != null ? myProvider : this;
  }

  public boolean hasExplicitJSType() {
    // Only checks which fields were set and never parses the type string.
    return myType != null || myTypeString != null;
  }

  @Override
  public @Nullable JSType getJSType() {
    // A stored JSType takes precedence; the string is parsed into a fresh type each call, with a
    // type source pointing at this element.
    if (myType != null) return myType;
    if (myTypeString != null) {
      return JSNamedTypeFactory
        .createType(myTypeString, JSTypeSourceFactory.createTypeSource(this, true), JSContext.INSTANCE);
    }
    return null;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Exact class comparison keeps a subclass instance from equalling a base instance, matching
    // getClass in hashCode.
    if (o == null || getClass() != o.getClass()) return false;
    final JSLocalImplicitElementImpl that = (JSLocalImplicitElementImpl)o;
    if (!myName.equals(that.myName)) return false;
    if (!Objects.equals(myType, that.myType)) return false;
    if (!Objects.equals(myTypeString, that.myTypeString)) return false;
    if (!Objects.equals(myProvider, that.myProvider)) return false;
    if (myKind != that.myKind) return false;
    return true;
  }

  @Override
  public ItemPresentation getPresentation() {
    return new JSItemPresentation(this);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, plus the class, so equal elements get equal hashes.
    return Objects.hash(getClass(), myName, myType, myTypeString, myProvider, myKind);
  }
}
