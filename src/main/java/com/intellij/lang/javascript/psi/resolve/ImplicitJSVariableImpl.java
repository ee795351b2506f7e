/*
 * Models a variable declaration that exists only in memory, attached to a real parent element from
 * which it takes its manager, containing file, validity and declaration scope. It has a name and
 * an optional type but no initializer, name identifier, attribute list or source text, and
 * renaming always throws. During resolution it offers itself to the scope processor, and two
 * instances count as equivalent when they share the same parent object and an equal name.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.impl.light.LightElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImplicitJSVariableImpl extends LightElement implements JSVariable {

  /**
   * The real element this one hangs off; validity, containing file, declaration scope and locality
   * all follow it.
   */
  private final PsiElement myParent;
  private final String myName;
  /**
   * May be null when built through the JSType constructor; getTypeString then reports "*".
   */
  private final JSType myType;
  /**
   * Feeds only the visibility overlay in getIcon; getAccessType does not read it.
   */
  private final JSAttributeList.AccessType myAccessType;

  public ImplicitJSVariableImpl(final String name, final String type, @NotNull PsiElement parent) {
    this(name, type, JSAttributeList.AccessType.PRIVATE, parent);
  }

  public ImplicitJSVariableImpl(final String name, final String type, final JSAttributeList.AccessType accessType, @NotNull PsiElement parent) {
    // The language is detected from the parent so the variable matches the surrounding dialect,
    // unlike the JSType constructor, which always uses plain JavaScript.
    super(parent.getManager(), DialectDetector.calculateJSLanguage(parent));
    myName = name;
    myAccessType = accessType;

    myParent = parent;
    // The type text becomes a named type whose source is this element, so name and parent are
    // assigned before it.
    myType = JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(this, true), JSContext.INSTANCE);
  }

  public ImplicitJSVariableImpl(String name, @Nullable JSType type, PsiElement parent) {
    super(parent.getManager(), JavascriptLanguage.INSTANCE);
    myName = name;
    myType = type;
    // This constructor fixes the access type to private.
    myAccessType = JSAttributeList.AccessType.PRIVATE;

    myParent = parent;
  }

  public JSAttributeList getAttributeList() {
    return null;
  }

  @Override
  public boolean isValid() {
    // Becomes invalid as soon as the parent does.
    return myParent.isValid();
  }

  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiFile getContainingFile() {
    return myParent.getContainingFile();
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSVariable(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  public PsiElement copy() {
    // The copy goes through the JSType constructor, so it keeps name, type and parent but resets
    // access to private and language to plain JavaScript.
    return new ImplicitJSVariableImpl(myName, myType, myParent);
  }

  public boolean canNavigate() {
    return false;
  }

  public boolean hasInitializer() {
    return false;
  }


  public JSExpression getInitializer() {
    return null;
  }

  public JSExpression getInitializerOrStub() {
    return getInitializer();
  }

  @Nullable
  public JSVarStatement getStatement() {
    return null;
  }

  @Override
  @Nullable
  public String getLiteralOrReferenceInitializerText() {
    return null;
  }

  public @Nullable JSType getJSType() {
    return myType;
  }

  @Deprecated
  public String getTypeString() {
    // Falls back to "*" when no type was given.
    return myType == null ? "*": myType.getTypeText();
  }

  public PsiElement getTypeElement() {
    return null;
  }

  public boolean isConst() {
    return false;
  }

  public boolean isLocal() {
    // Counts as local only when some function encloses the parent; one attached at file level is
    // not local.
    return PsiTreeUtil.getParentOfType(myParent, JSFunction.class) != null;
  }

  public boolean hasBlockScope() {
    return false;
  }

  public boolean isDeprecated() {
    return false;
  }

  public PsiElement getDeclarationScope() {
    return myParent;
  }

  public String getQualifiedName() {
    return myName;
  }

  public ASTNode findNameIdentifier() {
    return null;
  }

  public String getName() {
    return myName;
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Implicit variables cannot be renamed; every call throws.
    throw new IncorrectOperationException();
  }

  public PsiElement getNameIdentifier() {
    return null;
  }

  public String toString() {
    return "js_implicit_var:" + myName + ", type:" + myType + ", parent:" + myParent;
  }

  public boolean isEquivalentTo(final PsiElement another) {
    // Type and access are ignored: distinct instances match only by parent identity and equal
    // names, and a null myName on this side would throw.
    return another == this ||
           another instanceof ImplicitJSVariableImpl &&
           myParent == ((ImplicitJSVariableImpl)another).myParent &&
           myName.equals(((ImplicitJSVariableImpl)another).myName);
    
  }

  public Icon getIcon(final int flags) {
    // Uses the stored access type for the overlay, whereas getAccessType reports package-local.
    return ElementBase.iconWithVisibilityIfNeeded(flags, PlatformIcons.VARIABLE_ICON, myAccessType.getIcon());
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // Offers only itself; the processor's answer decides whether the surrounding walk continues.
    return processor.execute(this, state);
  }


  @NotNull
  public JSContext getJSContext() {
    return JSContext.UNKNOWN;
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    // Built from the qualified name, which here is just the plain name.
    return JSPsiImplUtils.buildNamespaceFromQualifiedName(this);
  }

  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    // getAttributeList returns null in this class, so unless a subclass overrides it this yields
    // PACKAGE_LOCAL regardless of myAccessType.
    final JSAttributeList attrList = getAttributeList();
    return attrList != null
           ? attrList.getAccessType()
           : JSAttributeList.AccessType.PACKAGE_LOCAL;
  }

  @Override
  public ItemPresentation getPresentation() {
    return new JSItemPresentation(this);
  }

  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.NONE;
  }

  @NotNull
  public JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.buildJSNamespace(this);
  }
}
