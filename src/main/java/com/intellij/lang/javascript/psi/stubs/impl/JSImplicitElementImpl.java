/*
 * Models a named declaration (variable, function, property, class, interface, namespace or tag)
 * that has no source text of its own and is supplied by another PSI element, its provider. The
 * declaration data sits in a structure object built from a mutable Builder, and most getters
 * simply delegate to it. The provider decides parent, text range, language and navigation target.
 * Renaming edits the provider's text or a matching named ancestor, then builds a fresh element
 * through toBuilder, so existing instances keep their old name.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSIndexableImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ComparatorUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImplicitElementImpl extends FakePsiElement implements JSIndexableImplicitElement {
  /**
   * Holds every declaration attribute read by the getters below; equality and hashing compare it
   * together with the provider.
   */
  @NotNull
  protected final JSImplicitElementStructureImpl myStructure;
  /**
   * Real PSI element the declaration comes from. When null, the text range falls back to
   * FakePsiElement's default, the language to plain JavaScript and navigation to this element
   * itself.
   */
  @Nullable
  protected final PsiElement myProvider;

  public JSImplicitElementImpl(@NotNull final String name, @Nullable PsiElement provider) {
    // A fresh Builder starts as a Property with package-local access, unknown context and the
    // namespace marked explicitly declared.
    this(new Builder(name, provider));
  }

  public JSImplicitElementImpl(@NotNull final String name,
                               @Nullable final JSQualifiedName namespace,
                               @Nullable PsiElement provider) {
    this(new Builder(name, provider).setNamespace(namespace));
  }

  public JSImplicitElementImpl(@NotNull Builder builder) {
    myStructure = createStructure(builder);
    myProvider = builder.myProvider;
    // Keeps type and class in step: a Function-typed element must be a JSImplicitFunctionImpl and
    // anything else must not, which Builder.toImplicitElement's dispatch relies on.
    assert (getType() == JSImplicitElement.Type.Function) == (this instanceof JSImplicitFunctionImpl);
  }

  /**
   * Takes the structure as given, so neither createStructure nor the type/class assertion runs.
   */
  public JSImplicitElementImpl(@NotNull JSImplicitElementStructureImpl structure, @Nullable final PsiElement provider) {
    myStructure = structure;
    myProvider = provider;
  }

  /**
   * Called from the constructor, so an overriding subclass sees its own fields not yet
   * initialised.
   */
  protected JSImplicitElementStructureImpl createStructure(Builder builder) {
    return new JSImplicitElementStructureImpl(builder);
  }

  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor, @NotNull final ResolveState state,
                                     PsiElement lastParent, @NotNull final PsiElement place) {
    // Offers only this element to the processor; the processor's return value decides whether the
    // resolve walk goes on.
    return processor.execute(this, state);
  }

  @NotNull
  public String getName() {
    return myStructure.getName();
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    return myStructure.getNamespace();
  }

  @NotNull
  public String getQualifiedName() {
    return myStructure.getQualifiedName();
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return myStructure.isNamespaceExplicitlyDeclared();
  }

  @Nullable
  public String getUserString() { return myStructure.getUserString(); }

  @NotNull
  public JSImplicitElement.Type getType() {
    return myStructure.getType();
  }

  @NotNull
  public JSContext getJSContext() {
    return myStructure.getJSContext();
  }

  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    return myStructure.getAccessType();
  }

  public boolean hasMinorImportance() {
    return myStructure.hasMinorImportance();
  }

  @Override
  public boolean isDeprecated() {
    return myStructure.isDeprecated();
  }

  @Override
  @Nullable
  public String getTypeString() {
    return myStructure.getTypeString();
  }

  public PsiElement getParent() {
    return myProvider;
  }

  @Override
  @Nullable
  public TextRange getTextRange() {
    if (myProvider != null) {
      return myProvider.getTextRange();
    }
    return super.getTextRange();
  }

  @Override
  @NotNull
  public Language getLanguage() {
    // Uses the dialect detected for the provider, for example a TypeScript or JSX dialect, and
    // falls back to plain JavaScript when there is no provider or no dialect is found.
    return doGetLanguage(myProvider);
  }

  @NotNull
  public static Language doGetLanguage(final PsiElement provider) {
    if (provider != null) {
      final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(provider);
      if (dialect != null) {
        return dialect;
      }
    }
    return JavascriptLanguage.INSTANCE;
  }

  @Override
  @NotNull
  public PsiElement getNavigationElement() {
    return myProvider != null ? myProvider : this;
  }

  @Override
  public boolean isConst() {
    return myStructure.isConst();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // For a literal provider, only the last segment of the qualified name is replaced. Example:
    // text 'a.b.c', qualified name a.b.c found at index 1, old name c gives start 1+5-1=5 and
    // length 1, covering just c. If the qualified name is not found, the literal's whole content
    // is replaced.
    if (myProvider instanceof JSLiteralExpression) {
      String qName = getQualifiedName();
      int qNameStart = myProvider.getText().indexOf(qName);
      if (qNameStart >= 0) {
        String oldName = getName();
        TextRange range = TextRange.from(qNameStart + qName.length() - oldName.length(), oldName.length());
        ElementManipulators.getManipulator(myProvider).handleContentChange(myProvider, range, name);
      } else {
        ElementManipulators.getManipulator(myProvider).handleContentChange(myProvider, name);
      }
    }
    // Walks up from the provider, stopping before the file, and renames the first named ancestor
    // whose name equals the old name. getName still returns the old name here because this element
    // is never changed.
    for(PsiElement parent = myProvider; parent != null && !(parent instanceof JSFile); parent = parent.getParent()) {
      if (parent instanceof PsiNamedElement && StringUtil.equals(getName(), ((PsiNamedElement)parent).getName())) {
        ((PsiNamedElement)parent).setName(name);
        break;
      }
    }

    // Returns a new element carrying the new name; callers must use the returned value, not this
    // instance.
    return toBuilder().setName(name).toImplicitElement();
  }

  @NotNull
  public Builder toBuilder() {
    // Rebuilds a Builder equal in content to this element, so it can be changed and turned back
    // into an element.
    final Builder builder = new Builder(getName(), myProvider);
    fillBuilder(builder);
    return builder;
  }

  protected void fillBuilder(@NotNull final Builder builder) {
    myStructure.fillBuilder(builder);
    // The provider is set separately because it is held in this element, not in the structure.
    builder.setProvider(myProvider);
  }

  @Nullable
  public Icon getIcon(boolean open) {
    final JSImplicitElement.Type type = getType();
    return getIconForType(type, this);
  }

  /**
   * Maps a declaration type to an icon. Class and Namespace share the class icon, while Interface
   * gets the interface icon. Any type outside the listed cases throws IllegalArgumentException.
   */
  public static Icon getIconForType(@NotNull final JSImplicitElement.Type type, @NotNull final PsiElement element) {
    switch (type) {
      case Variable:
        return PlatformIcons.VARIABLE_ICON;
      case Function:
        return JSStubElementImpl.blendFlags(PlatformIcons.METHOD_ICON, true, false);
      case Property:
        return PlatformIcons.PROPERTY_ICON;
      case Class:
      case Interface:
      case Namespace: {
        // The icon set is chosen by the element's containing file, so the element needs one for
        // these three types.
        JSIconProvider iconProvider = JSIconProvider.getForLanguage(element.getContainingFile());
        return type == JSImplicitElement.Type.Interface
                ? iconProvider.getInterfaceIcon()
                : iconProvider.getClassIcon();
      }
      case Tag:
        return JSIconProvider.HTML_TAG_ICON;
      default:
        throw new IllegalArgumentException("Unexpected type " + type);
    }
  }

  /**
   * The flags are ignored; the base icon depends only on the type.
   */
  protected Icon computeBaseIcon(int flags) {
    return getIcon(true);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a function element never equals a plain element even with
    // equal data.
    if (o == null || getClass() != o.getClass()) return false;

    JSImplicitElementImpl that = (JSImplicitElementImpl)o;

    if (!myStructure.equals(that.myStructure)) return false;
    if (!Objects.equals(myProvider, that.myProvider)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myStructure.hashCode();
    // Combines the same two fields that equals compares, keeping hashing consistent with equality.
    result = 31 * result + (myProvider != null ? myProvider.hashCode() : 0);
    return result;
  }

  @Override
  public ItemPresentation getPresentation() {
    return new JSItemPresentation(this);
  }

  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return myStructure.isClassOrInterface();
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.buildJSNamespace(this);
  }

  @Override
  public boolean hasJSDoc() {
    return myStructure.hasJSDoc();
  }


  @NotNull
  public JSImplicitElementStructureImpl getStructure() {
    return myStructure;
  }

  /**
   * Mutable collector of declaration data; toImplicitElement turns it into an element, and
   * toBuilder goes the other way.
   */
  public static class Builder {
    @NotNull
    protected String myName;
    @Nullable
    protected JSQualifiedName myNamespace;
    /**
     * Packs the namespace-declared bit, properties, type, context, access type and the
     * has-type-string and has-user-string bits through writeFlag.
     */
    protected int myFlags;
    @Nullable
    protected String myTypeString;
    @Nullable
    protected PsiElement myProvider;
    @Nullable
    protected String myUserString;

    @Nullable
    List<JSImplicitParameterStructure> myParameters;

    /**
     * Offset and file are used only by toImplicitElement, and only when a file is set.
     */
    protected int myOffset;
    protected PsiFile myFile;
    protected boolean myAllowAstAccess;

    /**
     * Splits a qualified name: its last part becomes the name and its parent becomes the
     * namespace.
     */
    public Builder(@NotNull JSQualifiedName qualifiedName, @Nullable PsiElement provider) {
      this(qualifiedName.getName(), provider);
      setNamespace(qualifiedName.getParent());
    }

    public Builder(@NotNull final String name, @Nullable final PsiElement provider) {
      myAllowAstAccess = true;
      myName = name;
      myProvider = provider;
      setNamespaceExplicitlyDeclared(true);
      setType(JSImplicitElement.Type.Property);
      setAccessType(JSAttributeList.AccessType.PACKAGE_LOCAL);
      setContext(JSContext.UNKNOWN);
    }


    public Builder setName(@NotNull String name) {
      myName = name;
      return this;
    }

    public Builder setNamespace(@Nullable JSQualifiedName namespace) {
      myNamespace = namespace;
      return this;
    }

    public Builder setNamespaceExplicitlyDeclared(boolean namespaceExplicitlyDeclared) {
      myFlags = JSImplicitElementStructureImpl.writeFlag(myFlags, JSImplicitElementStructureImpl.NAMESPACE_EXPLICITLY_DECLARED_FLAG, namespaceExplicitlyDeclared);
      return this;
    }

    public Builder setProperties(JSImplicitElement.Property... properties) {
      // Needs at least one argument because the first one seeds the EnumSet; repeating the first
      // in the rest does no harm, since the set drops duplicates.
      myFlags = JSImplicitElementStructureImpl.writeFlag(myFlags, JSImplicitElementStructureImpl.PROPERTIES_FLAG, EnumSet.of(properties[0], properties));
      return this;
    }

    public Builder setProperties(@Nullable EnumSet<JSImplicitElement.Property> properties) {
      myFlags = JSImplicitElementStructureImpl.writeFlag(myFlags, JSImplicitElementStructureImpl.PROPERTIES_FLAG, properties);
      return this;
    }

    public Builder setType(JSImplicitElement.Type type) {
      myFlags = JSImplicitElementStructureImpl.writeFlag(myFlags, JSImplicitElementStructureImpl.TYPE_FLAG, type);
      return this;
    }

    public Builder setContext(JSContext context) {
      myFlags = JSImplicitElementStructureImpl.writeFlag(myFlags, JSImplicitElementStructureImpl.JS_CONTEXT_FLAG, context);
      return this;
    }

    public Builder setAccessType(JSAttributeList.AccessType accessType) {
      myFlags = JSImplicitElementStructureImpl.writeFlag(myFlags, JSImplicitElementStructureImpl.ACCESS_TYPE_FLAG, accessType);
      return this;
    }

    public Builder setTypeString(@Nullable String typeString) {
      myTypeString = typeString;
      // Keeps the has-type-string bit in step with whether a string is stored.
      myFlags = JSImplicitElementStructureImpl.writeFlag(myFlags, JSImplicitElementStructureImpl.HAS_TYPE_STRING_FLAG, typeString != null);
      return this;
    }

    public Builder forbidAstAccess() {
      myAllowAstAccess = false;
      return this;
    }

    @Nullable
    public PsiElement getProvider() {
      return myProvider;
    }

    public Builder setProvider(@Nullable PsiElement provider) {
      myProvider = provider;
      return this;
    }

    public Builder setUserString(@Nullable String userString) {
      // Checks the string against the registry first; setPossiblyUnregisteredUserString skips that
      // check.
      JSImplicitElement.ourUserStringsRegistry.checkRegistered(userString);
      return setPossiblyUnregisteredUserString(userString);
    }

    public Builder setPossiblyUnregisteredUserString(@Nullable String userString) {
      myUserString = userString;
      // Like the type string, the has-user-string bit follows the nullness of the value.
      myFlags = JSImplicitElementStructureImpl.writeFlag(myFlags, JSImplicitElementStructureImpl.HAS_USER_STRING_FLAG, userString != null);
      return this;
    }

    /**
     * Replaces every packed value at once, including type, context and access type set earlier.
     */
    public Builder setFlags(int flags) {
      myFlags = flags;
      return this;
    }

    public Builder setParameters(@Nullable List<JSImplicitParameterStructure> parameters) {
      myParameters = parameters;
      return this;
    }

    public Builder setOffset(int offset) {
      myOffset = offset;
      return this;
    }

    public Builder setFile(PsiFile file) {
      myFile = file;
      return this;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof Builder)) return false;
      Builder builder = (Builder)o;
      // Parameters take part in equality but not in hashCode; this stays consistent, because equal
      // builders still agree on every hashed field.
      return myFlags == builder.myFlags &&
             myName.equals(builder.myName) &&
             ComparatorUtil.equalsNullable(myNamespace, builder.myNamespace) &&
             ComparatorUtil.equalsNullable(myTypeString, builder.myTypeString) &&
             ComparatorUtil.equalsNullable(myProvider, builder.myProvider) &&
             ComparatorUtil.equalsNullable(myUserString, builder.myUserString) &&
             ComparatorUtil.equalsNullable(myParameters, builder.myParameters);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myName, myNamespace, myFlags, myTypeString, myProvider, myUserString);
    }

    @NotNull
    public JSImplicitElementImpl toImplicitElement() {
      // A set file takes priority, so a file-backed builder yields an offset-based element even
      // when its type is Function.
      if (myFile != null) return new JSOffsetBasedImplicitElement(this, myOffset, myFile);
      if (JSImplicitElementStructureImpl.readFlag(JSImplicitElementStructureImpl.TYPE_FLAG, myFlags) == JSImplicitElement.Type.Function) return new JSImplicitFunctionImpl(this);
      return new JSImplicitElementImpl(this);
    }

    @NotNull
    public Builder copy() {
      // The new Builder starts with default flags, which copyFieldsTo then overwrites. Parameters,
      // offset, file and the AST-access setting are not carried over.
      Builder copy = new Builder(myName, myProvider);
      copyFieldsTo(copy);
      return copy;
    }

    protected void copyFieldsTo(@NotNull Builder builder) {
      // Copies references, so the namespace and strings are shared between the two builders, not
      // duplicated.
      builder.myNamespace = this.myNamespace;
      builder.myFlags = this.myFlags;
      builder.myTypeString = this.myTypeString;
      builder.myUserString = this.myUserString;
    }
  }
}
