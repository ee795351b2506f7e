/*
 * Models a TypeScript enum declaration as a JSClass whose only members are the fields of one
 * field-statement child. Name, namespace and const-value queries read the green stub when one
 * exists and otherwise walk the AST, so indexed and parsed forms give the same answers. Resolution
 * enters through processDeclarations, which offers the enum itself, then its fields via
 * processMembers, and then, if the resolve processor asks for hierarchy, the declarations of the
 * classes that the type name "Number" resolves to. Types are built from the qualified name, with a
 * static context from getStaticJSType and an instance context from getJSType.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import icons.JavaScriptPsiIcons;

import java.util.Arrays;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptEnumImpl extends JSQualifiedNamedElementBaseImpl<TypeScriptEnumStub> implements TypeScriptEnum {
  public TypeScriptEnumImpl(ASTNode astNode) {
    super(astNode);
  }

  public TypeScriptEnumImpl(final TypeScriptEnumStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JS-aware visitors get the enum-specific callback; any other visitor sees the enum as a plain
    // element.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptEnum(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  /**
   * The name is kept as a reference-expression child rather than an identifier token; getName,
   * getTextOffset and setName all find it through this lookup.
   */
  public @Nullable ASTNode findNameIdentifier() {
    return getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    final ASTNode child = findNameIdentifier();
    return child != null ? child.getPsi() : null;
  }

  /**
   * Prefers the green stub so the name is available without loading the AST; otherwise reads the
   * referenced name of the reference-expression child, or returns null when there is none.
   */
  public String getName() {
    final TypeScriptEnumStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    } else {
      final ASTNode child = findNameIdentifier();
      return child != null ? ((JSReferenceExpression)child.getPsi()).getReferencedName() : null;
    }
  }

  public int getTextOffset() {
    final ASTNode child = findNameIdentifier();
    // Puts the element's offset on its name so navigation lands on the identifier, and falls back
    // to the element start when no name child exists.
    return child == null ? super.getTextOffset() : child.getStartOffset();
  }

  /**
   * Replaces the whole name reference expression with one parsed from the new text; with no name
   * child nothing changes, but this is still returned.
   */
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode child = findNameIdentifier();
    if (child != null) {
      final ASTNode treeParent = child.getTreeParent();
      treeParent.replaceChild(child, JSChangeUtil.createExpressionFromText(getProject(), name));
    }
    return this;
  }

  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor, @NotNull final ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    final ResolveProcessor rp = processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
    final boolean isTypeContext = rp != null && rp.isTypeContext();

    // the enum itself is offered only in a type context or when resolving from outside
    if (isTypeContext || lastParent == null) {
      if (!processor.execute(this, state)) return false;
    }
    // Without a lastParent the walk stops after the enum itself, so the fields are offered only
    // when resolution starts inside this element.
    if (lastParent == null) return true;

    // Sent before any member is executed, so the processor knows that this enum holds the
    // declarations that follow.
    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);

    boolean toProcessMembers = true;
    
    if (rp != null) {
      // A pending skip-once request suppresses member processing for this one call. rp is always
      // non-null in the else branch below, because toProcessMembers starts true and only this
      // assignment can clear it; clearing the flag there lets the next enclosing class be
      // processed normally.
      toProcessMembers = !rp.isToSkipClassDeclarationOnce() && rp.isToProcessMembers();
    }

    if (toProcessMembers) {
      if (!processMembers(processor, state)) return false;
    } else {
      rp.setToSkipClassDeclarationsOnce(false);
    }

    // The hierarchy is walked only once per enum (checkVisited), and not at all when the lookup
    // place sits inside an enum field, so a field initializer is not resolved against the super
    // classes.
    if (processor instanceof ResolveProcessor && ((ResolveProcessor)processor).isToProcessHierarchy() &&
        !((ResolveProcessor)processor).checkVisited(this) && PsiTreeUtil.getContextOfType(place, TypeScriptEnumField.class) == null
    ) {
      JSClass[] superClasses = getSuperClasses();
      processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_STARTED, this);

      try {
        for (final JSClass superClass : superClasses) {
          if (!superClass.processDeclarations(processor, state, lastParent, place)) return false;
        }
        // Even after every super class has been processed without stopping, this returns false and
        // ends the caller's scope walk; the finally block pairs the started event with a finished
        // one, including on an early return.
        return false;
      }
      finally {
        processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_FINISHED, this);
      }
    }

    return true;
  }

  private boolean processMembers(@NotNull final PsiScopeProcessor processor, @NotNull final ResolveState state) {
    // Stops and reports false as soon as the processor rejects a field; an enum with no fields
    // returns true.
    for (JSField member : getFields()) {
      if (!processor.execute(member, state)) return false;
    }
    
    return true;
  }

  @Nullable
  public JSReferenceList getExtendsList() {
    return null;
  }

  @Nullable
  public JSReferenceList getImplementsList() {
    return null;
  }

  public boolean isInterface() {
    return false;
  }

  @NotNull
  public JSClass[] getSuperClasses() {
    // The supers are the classes that the type name "Number" resolves to from this element;
    // non-class results are dropped, and an empty array is returned when nothing resolves.
    final JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName("Number", this);
    if (result.hasElements()) {
      return result.getElements()
        .stream()
        .filter(element -> element instanceof JSClass)
        .map(element -> (JSClass) element)
        .toArray(JSClass[]::new);
    }
    return JSClass.EMPTY_ARRAY;
  }

  @NotNull
  public JSFunction[] getFunctions() {
    return JSFunction.EMPTY_ARRAY;
  }

  @NotNull
  public JSField[] getFields() {
    // All members live in a single field-statement child, whose variables are filtered down to
    // JSField instances; an enum without that child has no fields.
    final JSVarStatement varStatement = getStubOrPsiChild(ES6ElementTypes.FIELD_STATEMENT);
    if (varStatement != null) {
      final JSVariable[] variables = varStatement.getStubSafeVariables();
      return Arrays.stream(variables)
        .filter(el -> el instanceof JSField)
        .map(el -> (JSField) el)
        .toArray(JSField[]::new);
    }
    return JSField.EMPTY_ARRAY;
  }

  @NotNull
  public Iterable<? extends JSElement> getMembers() {
    return Arrays.asList(getFields());
  }

  public JSFunction findFunctionByName(@Nullable String name) {
    return null;
  }

  public JSFunction findFunctionByNameAndKind(@Nullable String name, JSFunction.FunctionKind kind) {
    return null;
  }

  public JSField findFieldByName(String name) {
    return null;
  }

  @NotNull
  public JSClass[] getSupers(){
    return getSuperClasses();
  }

  @NotNull
  public JSClass[] getImplementedInterfaces() {
    return JSClass.EMPTY_ARRAY;
  }

  @Nullable
  public JSFunction getConstructor() {
    return null;
  }

  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    // Reading the stub first keeps the namespace available from index data without parsing.
    final TypeScriptEnumStub stub = getGreenStub();
    if (stub != null) {
      return stub.getNamespace();
    } else {
      return JSPsiImplUtils.getNamespace(this);
    }
  }

  public boolean isNamespaceExplicitlyDeclared() {
    final TypeScriptEnumStub stub = getGreenStub();
    if (stub != null) {
      return stub.isNamespaceExplicitlyDeclared();
    } else {
      // Without a stub, the namespace counts as explicitly declared when the enum is a member of a
      // top-level container.
      return TypeScriptPsiUtil.isTopLevelContainerMember(this);
    }
  }

  @NotNull
  public JSContext getJSContext() {
    return JSContext.UNKNOWN;
  }

  public @Nullable Icon getIcon(int flags) {
    return JavaScriptPsiIcons.Classes.Typescript_Enum;
  }

  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.CLASS;
  }

  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    final JSAttributeList list = getAttributeList();
    // An enum with no attribute list is treated as package-local.
    return list != null ? list.getAccessType() : JSAttributeList.AccessType.PACKAGE_LOCAL;
  }

  @Override
  public JSType getStaticJSType() {
    return createJSType(true);
  }

  @Override
  public @NotNull JSType getJSType() {
    return createJSType(false);
  }

  private @NotNull JSType createJSType(boolean isStatic) {
    final String qName = getQualifiedName();
    // With no qualified name the type falls back to any; otherwise it becomes a named type sourced
    // from this element, with a static or instance context chosen by the caller.
    if (null == qName) return JSAnyType.get(this, true);
    return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(this, true),
                                         isStatic ? JSTypeContext.STATIC : JSTypeContext.INSTANCE, false);
  }

  @Override
  public final boolean hasConstValues() {
    // True only when every enum field's constant value is a literal. With a stub, each
    // TypeScriptEnumField from getFields is checked one at a time, and other field kinds are
    // ignored; without one, all values are computed together by calculateConstantValues. For an
    // enum with no fields both branches give true, since the loop never runs and allMatch on an
    // empty stream is true.
    final TypeScriptEnumStub stub = getGreenStub();
    if (stub != null) {
      for (JSField member : getFields()) {
        if (member instanceof TypeScriptEnumField 
            && !((TypeScriptEnumField)member).getConstantValue().isLiteral()) {
          return false;
        }
      }
      return true;
    } else {
      final Map<TypeScriptEnumField, EnumConstantValue> values = TypeScriptEnumFieldImpl.calculateConstantValues(this);
      return values.values().stream().allMatch(EnumConstantValue::isLiteral);
    }
  }
}
