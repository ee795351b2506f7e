/*
 * Represents an implicit module node that has no name token of its own. Its name, name identifier,
 * text offset, deprecation and rename all come from the real module, found by descending through
 * nested implicit-module children. getRealModule and calculateNestingLevel walk the same child
 * chain, and the depth found picks which segment of the real module's qualifier this element owns.
 * Name and namespace are read from the stub when one is present and from the PSI tree otherwise.
 * Declaration processing is delegated to the module routine in TypeScriptModuleImpl.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitModuleStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplicitModuleImpl extends JSQualifiedNamedElementBaseImpl<TypeScriptImplicitModuleStub>
  implements TypeScriptImplicitModule {

  public TypeScriptImplicitModuleImpl(ASTNode node) {
    super(node);
  }

  /**
   * Stub-backed constructor; the element type is always the implicit-module type.
   */
  public TypeScriptImplicitModuleImpl(TypeScriptImplicitModuleStub stub) {
    super(stub, TypeScriptElementTypes.IMPLICIT_MODULE);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors that know JavaScript get the dedicated callback; every other visitor falls back to
    // visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptImplicitModule(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public boolean isDeprecated() {
    // Deprecation is copied from the real module; with no real module the answer is false.
    final TypeScriptModule<?> realModule = getRealModule();
    return realModule != null && realModule.isDeprecated();
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isInstantiated() {
    return false;
  }

  @Override
  public boolean isGlobalScopeAugmentation() {
    return false;
  }

  @Override
  public boolean isAugmentation() {
    return false;
  }

  @Override
  public boolean isShorthandAmbientModule() {
    return false;
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    // Stub data is preferred when present; otherwise the namespace is computed from the PSI tree.
    final TypeScriptImplicitModuleStub stub = getGreenStub();

    return stub != null ? stub.getNamespace() : JSPsiImplUtils.getNamespace(this);
  }

  @Nullable
  @Override
  public String getName() {
    final TypeScriptImplicitModuleStub stub = getGreenStub();

    // A stub-backed element reports the stored name; otherwise the name is the text of the segment
    // found by getNameIdentifier, or null when none is found.
    if (stub != null) {
      return stub.getName();
    }

    PsiElement element = getNameIdentifier();

    return element != null ? element.getText() : null;
  }

  @Override
  public boolean hasImplicitExportForDeclarations() {
    return true;
  }

  @Nullable
  @Override
  public String getExternalModuleText() {
    return null;
  }

  @Nullable
  @Override
  public ASTNode findNameIdentifier() {
    PsiElement identifier = getNameIdentifier();

    return identifier != null ? identifier.getNode() : null;
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    final TypeScriptModule<?> realModule = getRealModule();

    if (realModule == null) return null;

    PsiElement realModuleNameIdentifier = realModule.getNameIdentifier();
    if (realModuleNameIdentifier == null) return null;

    // The sibling before the real module's own name identifier is a reference expression holding
    // the outer qualifier; for a real module named A.B.C this is A.B.
    JSReferenceExpression realModuleNameQualifier =
      PsiTreeUtil.getPrevSiblingOfType(realModuleNameIdentifier, JSReferenceExpression.class);

    // Depth 1 means this is the direct parent of the real module and owns the last qualifier
    // segment; each extra level moves one qualifier further out.
    int nestingLevel = calculateNestingLevel();
    if (nestingLevel <= 0) return null;

    // Example: for qualifier A.B at depth 2, one step reaches A and its name element is returned;
    // at depth 1 no step is taken and the result is B.
    while (realModuleNameQualifier != null && nestingLevel > 1) {
      realModuleNameQualifier = (JSReferenceExpression)realModuleNameQualifier.getQualifier();
      nestingLevel--;
    }

    // A qualifier chain shorter than the depth leaves no matching segment.
    if (nestingLevel > 1 || realModuleNameQualifier == null) return null;

    return realModuleNameQualifier.getReferenceNameElement();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Renaming replaces the borrowed identifier node, which sits inside the real module's
    // qualified name, with an expression built from the new text; without an identifier nothing
    // changes and this element is still returned.
    ASTNode nameIdentifier = findNameIdentifier();

    if (nameIdentifier != null) {
      //noinspection ConstantConditions
      nameIdentifier.getTreeParent().replaceChild(nameIdentifier, JSChangeUtil.createExpressionFromText(getProject(), name));
    }
    return this;
  }

  @Override
  public TypeScriptModule<?> getRealModule() {
    TypeScriptImplicitModuleImpl implicitModule = this;

    // Descends through nested implicit-module children until one has a real module child; returns
    // null if the chain ends first.
    while (implicitModule != null) {
      // traverse deep implicit modules
      TypeScriptModule module = implicitModule.getStubOrPsiChild(JSStubElementTypes.TYPESCRIPT_MODULE);

      if (module != null) return module;

      implicitModule = (TypeScriptImplicitModuleImpl)implicitModule.getStubOrPsiChild(TypeScriptElementTypes.IMPLICIT_MODULE);
    }
    return null;
  }

  /**
   * Counts levels from this element down to the real module, this one included: 1 when the real
   * module is a direct child, 2 when one implicit module sits between, and so on. With no real
   * module it returns the number of levels walked.
   */
  private int calculateNestingLevel() {
    int    result       = 0;
    TypeScriptImplicitModuleImpl implicitModule = this;

    while (implicitModule != null) {
      // traverse deep implicit modules
      TypeScriptModule module = implicitModule.getStubOrPsiChild(JSStubElementTypes.TYPESCRIPT_MODULE);

      // Incremented before the check so that a real module as a direct child gives 1.
      result++;

      if (module != null) return result;

      implicitModule = (TypeScriptImplicitModuleImpl)implicitModule.getStubOrPsiChild(TypeScriptElementTypes.IMPLICIT_MODULE);
    }
    return result;
  }

  @Override
  public int getTextOffset() {
    final PsiElement identifier = getNameIdentifier();

    // The offset points at the borrowed qualifier segment when one exists, else falls back to the
    // default.
    return identifier != null ? identifier.getNode().getStartOffset() : super.getTextOffset();
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // Member lookup goes through the routine shared with TypeScriptModuleImpl; place is not passed
    // on.
    return TypeScriptModuleImpl.processModuleDeclarations(this, processor, state, lastParent);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @Override
  public Icon getIcon(int flags) {
    return JavaScriptPsiIcons.Classes.Typescript_Module;
  }
}
