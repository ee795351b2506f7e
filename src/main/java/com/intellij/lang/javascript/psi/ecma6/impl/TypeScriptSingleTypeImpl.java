/*
 * Implements the PSI element for one named TypeScript type reference, such as a primitive keyword,
 * a possibly dotted name, a typeof query or an import(...) type, optionally followed by type
 * arguments. getJSType first gets the textual qualified name from getQualifiedTypeName, which
 * prefers the stub and otherwise walks the AST through getAccurateName. A simple name is then
 * looked up as a type parameter in each enclosing TypeScriptTypeParameterProvider, from the
 * innermost outward. If none declares it, a named type is created. When type arguments are
 * present, they wrap the named type or a type-list parameter in a generic type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.JSTypedEntity;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterProvider;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSingleTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedTypeGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSingleTypeImpl extends JSStubElementImpl<TypeScriptSingleTypeStub> implements TypeScriptSingleType {
  /**
   * Prepended to the string literal's source text, quotes included, so `import("./m")` yields the
   * name `import("./m")`.
   */
  public static final String IMPORT_PREFIX = "import(";
  public static final String TYPEOF_IMPORT = "typeof import(";

  public TypeScriptSingleTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptSingleTypeImpl(final TypeScriptSingleTypeStub stub, final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the dedicated callback; any other visitor falls back to the generic
    // element handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptSingleType(this);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  public String getQualifiedTypeName() {
    // Reading the name from the stub avoids loading the AST; the code below recomputes it from the
    // tree only when no stub is attached.
    final TypeScriptSingleTypeStub stub = getGreenStub();
    if (stub != null) {
      return stub.getQualifiedTypeName();
    }

    final ASTNode node = getNode();

    // The comparison ignores whitespace, so `unique   symbol` is also recognised, and this keyword
    // pair is returned as a fixed name.
    if (StringUtil.equalsIgnoreWhitespaces("unique symbol", node.getText())) {
      return "unique symbol";
    }

    // A primitive keyword child such as string or number is returned as its own text, without any
    // typeof prefix.
    final ASTNode primitiveNode = node.findChildByType(JSDocumentationUtils.ourPrimitiveTypeFilter);
    if (primitiveNode != null) {
      return primitiveNode.getText();
    }
    // For `typeof a.b` the prefix is kept in front of the name, giving `typeof a.b`; with an
    // import call it gives `typeof import("./m")`.
    final String prefix = node.findChildByType(JSTokenTypes.TYPEOF_KEYWORD) != null ? "typeof " : "";
    // A reference expression is tried first and an import call only when none exists; with neither
    // child the type has no name.
    ASTNode composite = node.findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    if (composite == null) {
      composite = node.findChildByType(ES6ElementTypes.IMPORT_CALL);
    }
    if (composite == null) {
      return null;
    }
    final PsiElement psi = composite.getPsi();
    if (psi == null) {
      return null;
    }
    // A null from any segment makes the whole result null rather than a partial name.
    final JSQualifiedNameImpl name = getAccurateName(psi);
    return name == null ? null : prefix + name.getQualifiedName();
  }

  @Nullable
  private JSQualifiedNameImpl getAccurateName(@NotNull PsiElement element) {
    if (element instanceof JSReferenceExpression) {
      final JSReferenceExpression refExpr = (JSReferenceExpression)element;

      final String refName = refExpr.getReferenceName();
      // A missing reference name, or a null from the qualifier below, propagates as null so no
      // segment is silently dropped.
      if (refName == null) {
        return null;
      }
      final PsiElement qualifier = refExpr.getQualifier();
      if (qualifier == null) {
        return JSQualifiedNameImpl.create(refName, null);
      } else {
        final JSQualifiedNameImpl qualifiedPart = getAccurateName(qualifier);
        return qualifiedPart != null ? JSQualifiedNameImpl.create(refName, qualifiedPart) : null;
      }
    }
    else if (element instanceof ES6ImportCall) {
      final JSLiteralExpression literal = ((ES6ImportCall)element).getStringArgument();
      if (literal == null) {
        return null;
      }
      return JSQualifiedNameImpl.create(IMPORT_PREFIX + literal.getText() + ")", null);
    }
    // Any other qualifier kind is reported as an error and yields null, so the caller returns no
    // name.
    Logger.getInstance(TypeScriptSingleTypeImpl.class).error("Unexpected element: " + element.getText() + " in " + getText());
    return null;
  }

  @Override
  public @Nullable TypeScriptTypeArgumentList getTypeArgumentList() {
    return (TypeScriptTypeArgumentList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_ARGUMENT_LIST);
  }

  @Override
  public @NotNull JSTypeDeclaration[] getTypeArguments() {
    final TypeScriptTypeArgumentList list = getTypeArgumentList();
    return list == null
           ? JSTypeDeclaration.EMPTY_ARRAY
           : list.getTypeArguments();
  }

  @Override
  public @Nullable JSReferenceExpression getReferenceExpression() {
    ASTNode node = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    return node != null ? (JSReferenceExpression)node.getPsi() : null;
  }

  @Override
  public @NotNull JSType getJSType() {
    String typeName = getQualifiedTypeName();
    // An unnamed reference becomes the any type rather than failing.
    if (typeName == null) {
      return JSAnyType.get(this, true);
    }
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(this, true);
    // Type parameters are simple identifiers, so a dotted name skips the parameter search and goes
    // straight to a named type.
    if (!typeName.contains(".")) {
      TypeScriptTypeParameterProvider owner = PsiTreeUtil.getContextOfType(this, TypeScriptTypeParameterProvider.class);
      // Walks outward through enclosing providers; the first that declares the name wins, so an
      // inner `T` shadows an outer `T`, and a null result moves the search to the next outer
      // provider.
      while (owner != null) {
        JSType genericParameterType = getAsGenericParameterIfOwner(this, source, typeName, owner);
        if (genericParameterType != null) {
          return genericParameterType;
        }
        owner = PsiTreeUtil.getContextOfType(owner, TypeScriptTypeParameterProvider.class);
      }
    }
    // For `Map<string, number>` with no matching parameter this yields a generic type over the
    // named type Map with two argument types.
    return getSingleOrGenericType(this, getSimpleType(source, typeName), source);
  }

  /**
   * Returns null when this owner does not declare typeName or is not one of the three handled
   * kinds, which lets getJSType try the next outer owner.
   */
  private static @Nullable JSType getAsGenericParameterIfOwner(@NotNull TypeScriptSingleType type,
                                                               @NotNull JSTypeSource source,
                                                               @NotNull String typeName,
                                                               @NotNull TypeScriptTypeParameterProvider owner) {
    TypeScriptGenericOrMappedTypeParameter typeParameter = owner.getTypeParameter(typeName);
    if (typeParameter == null) {
      return null;
    }

    JSType genericType;
    if (owner instanceof TypeScriptMappedType) {
      // Mapped and conditional parameters carry only the parameter id and source; no constraint
      // and no type arguments are applied to them.
      genericType = new TypeScriptMappedTypeGenericParameterImpl(typeParameter.getGenericId(), source);
    }
    else if (owner instanceof TypeScriptConditionalType) {
      genericType = new TypeScriptConditionalTypeGenericParameterImpl(typeParameter.getGenericId(), source);
    }
    else if (owner instanceof TypeScriptTypeParameterListOwner) {
      // the constraint is not applied to references inside the type parameter list itself
      final boolean fromDeclaration =
        PsiTreeUtil.isContextAncestor(((TypeScriptTypeParameterListOwner)owner).getTypeParameterList(), type, true);
      // For `<T extends U, V extends T>`, the `T` inside the list gets no supertype, while a `T`
      // in the owner's body gets U as its supertype.
      final TypeScriptType constraint = ((TypeScriptTypeParameter)typeParameter).getTypeConstraint();
      final JSType supertype = (!fromDeclaration && constraint != null) ? constraint.getJSType() : null;

      genericType = new TypeScriptGenericParameterImpl(typeParameter.getGenericId(), source, supertype);
      // Type arguments written on the parameter reference are wrapped the same way as for named
      // types.
      genericType = getSingleOrGenericType(type, genericType, source);
    }
    else {
      return null;
    }
    return genericType;
  }

  /**
   * Argument types keep source order; with no arguments baseType is returned unchanged, not
   * wrapped.
   */
  private static @NotNull JSType getSingleOrGenericType(@NotNull TypeScriptSingleType type, @NotNull JSType baseType, @NotNull JSTypeSource source) {
    final JSTypeDeclaration[] typeArguments = type.getTypeArguments();
    if (typeArguments.length > 0) {
      return new JSGenericTypeImpl(source, baseType, ContainerUtil.map(typeArguments, MAP_DECLARATION_TO_TYPE));
    }
    else {
      return baseType;
    }
  }

  private static @NotNull JSType getSimpleType(@NotNull JSTypeSource source, @NotNull String typeName) {
    final JSType noGeneric = JSNamedTypeFactory.createType(typeName, source, JSTypeContext.INSTANCE, false, false);
    return noGeneric;
  }

  /**
   * Each argument declaration is cast to JSTypedEntity to read its type.
   */
  private static final Function<JSTypeDeclaration, JSType> MAP_DECLARATION_TO_TYPE = input -> ((JSTypedEntity)input).getJSType();
}
