/*
 * Answers every variable question for a shorthand destructuring property by asking the child
 * variable that getVariable finds, and falls back to a fixed answer (null, false, the unknown
 * context, public access or the property's own name) when that element is missing or is not a
 * JSVariable. The name-related methods go through getNameIdentifier, so they share one identifier,
 * taken from the variable or else from the base class lookup for the property or nested element.
 * The rest flag is read from the stub while one is attached. Renaming edits the variable in place,
 * while renaming only the variable replaces the whole property with an expanded one.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringShorthandedPropertyStubImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A shorthand property of an object pattern, {@code {a}} or {@code {a = 1}}: the one name is both
 * the key read from the destructured value and the variable it is stored in. The variable is the
 * child element; everything a variable answers is delegated to it, so the property can stand for
 * the variable.
 */
public class JSDestructuringShorthandedPropertyImpl
  extends JSDestructuringPropertyBase<JSDestructuringShorthandedProperty, JSDestructuringShorthandedPropertyStubImpl>
  implements JSDestructuringShorthandedProperty {

  /**
   * Built over a parsed tree node; the constructor below builds the same element from a stub
   * instead.
   */
  public JSDestructuringShorthandedPropertyImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSDestructuringShorthandedPropertyImpl(@NotNull final JSDestructuringShorthandedPropertyStubImpl stub,
                                                @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  /**
   * The variable of the property.
   */
  @Nullable
  private JSVariable getVariable() {
    // Null when there is no destructuring element or it is something other than a JSVariable; each
    // delegating method below checks for that null before asking the variable.
    final JSInitializerOwner element = getDestructuringElement();
    return element instanceof JSVariable ? (JSVariable)element : null;
  }

  @Override
  @Nullable
  protected String getNameTextImpl() {
    // The name text is the text of whatever identifier getNameIdentifier picks, so both follow the
    // same rule; null when no identifier is found.
    final PsiElement identifier = getNameIdentifier();
    return identifier != null ? identifier.getText() : null;
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    final JSVariable variable = getVariable();
    // The variable's own identifier is preferred; without a variable the base class search for the
    // identifier of the property or a nested element is used.
    return variable != null ? variable.getNameIdentifier() : getNameIdentifierForPropertyOrNestedElement();
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // The same identifier as getNameIdentifier, given as its tree node.
    final PsiElement identifier = getNameIdentifier();
    return identifier != null ? identifier.getNode() : null;
  }

  @Override
  public int getTextOffset() {
    final PsiElement identifier = getNameIdentifier();
    // Points at the start of the name so that navigation lands on the identifier; the element's
    // own offset is used only when there is no identifier.
    return identifier != null ? identifier.getTextRange().getStartOffset() : super.getTextOffset();
  }

  /**
   * Renames the key and the variable together, as the shorthand form requires.
   */
  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final JSVariable variable = getVariable();
    // Without a variable nothing is renamed, no exception is thrown, and this is still returned.
    if (variable != null) variable.setName(name);
    return this;
  }

  /**
   * Gives the variable another name while the key stays: {@code {a}} becomes {@code {a: b}}.
   */
  @Override
  @NotNull
  public JSDestructuringProperty setDestructuringElementName(@NotNull final String newName) {
    // The {a: b} form is no longer shorthand, so the property is rebuilt and swapped rather than
    // edited; the cast assumes the element replace puts in the tree is a destructuring property.
    final JSElement replacement = ES6ChangeUtil.expandDestructuringPropertyWithVariableName(this, newName);
    return (JSDestructuringProperty)replace(replacement);
  }

  @Override
  public boolean isRest() {
    final JSDestructuringShorthandedPropertyStubImpl stub = getGreenStub();
    // getGreenStub returns a stub only while one is attached, so the flag comes from the stub
    // without loading the tree, and from the base class otherwise.
    return stub != null ? stub.isRest() : super.isRest();
  }

  @Override
  @Nullable
  public JSVarStatement getStatement() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getStatement() : null;
  }

  @Override
  public boolean isLocal() {
    final JSVariable variable = getVariable();
    // Without a variable this answers false, as do the other boolean questions below.
    return variable != null && variable.isLocal();
  }

  @Override
  public boolean hasBlockScope() {
    final JSVariable variable = getVariable();
    return variable != null && variable.hasBlockScope();
  }

  @Override
  @Nullable
  public PsiElement getDeclarationScope() {
    final JSVariable variable = getVariable();
    // No variable means no scope to report, so null is returned.
    return variable != null ? variable.getDeclarationScope() : null;
  }

  @Override
  @Nullable
  public String getLiteralOrReferenceInitializerText() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getLiteralOrReferenceInitializerText() : null;
  }

  @Override
  @Deprecated
  @Nullable
  public String getTypeString() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getTypeString() : null;
  }

  @Override
  public boolean isConst() {
    final JSVariable variable = getVariable();
    return variable != null && variable.isConst();
  }

  /**
   * The default value, {@code 1} of {@code {a = 1}}.
   */
  @Override
  @Nullable
  public JSExpression getInitializer() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getInitializer() : null;
  }

  @Override
  public boolean hasInitializer() {
    final JSVariable variable = getVariable();
    return variable != null && variable.hasInitializer();
  }

  @Override
  @Nullable
  public JSExpression getInitializerOrStub() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getInitializerOrStub() : null;
  }

  @Override
  @Nullable
  public PsiElement getTypeElement() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getTypeElement() : null;
  }

  @Override
  @Nullable
  public JSType getJSType() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getJSType() : null;
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getAttributeList() : null;
  }

  @Override
  @Nullable
  public String getQualifiedName() {
    final JSVariable variable = getVariable();
    // Unlike most answers here, the fallback is the plain name rather than null, so a property
    // without a variable still has a qualified name.
    return variable != null ? variable.getQualifiedName() : getName();
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final JSVariable variable = getVariable();
    return variable != null ? variable.getNamespace() : null;
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    final JSVariable variable = getVariable();
    // A namespace is always returned: without a variable a new one of unknown context is built for
    // this element.
    return variable != null ? variable.getJSNamespace() : JSNamedTypeFactory.createNamespace(null, JSContext.UNKNOWN, this, true);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    final JSVariable variable = getVariable();
    return variable != null && variable.isNamespaceExplicitlyDeclared();
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    final JSVariable variable = getVariable();
    // UNKNOWN is the context when there is no variable to ask.
    return variable != null ? variable.getJSContext() : JSContext.UNKNOWN;
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    final JSVariable variable = getVariable();
    // Without a variable the property counts as public.
    return variable != null ? variable.getAccessType() : JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public boolean isDeprecated() {
    final JSVariable variable = getVariable();
    return variable != null && variable.isDeprecated();
  }

  @Override
  @NotNull
  public ClassOrInterface isClassOrInterface() {
    // Fixed answer, not delegated: a destructuring property is never a class or interface,
    // whatever its variable is.
    return ClassOrInterface.NONE;
  }
}
