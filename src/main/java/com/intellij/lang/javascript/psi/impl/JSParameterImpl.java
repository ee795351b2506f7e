/*
 * PSI implementation of a JavaScript or ActionScript formal parameter, also used for catch-clause
 * parameters, backed either by a stub or by the AST. Most queries read the green stub first and
 * otherwise inspect the parameter's own tokens or ask the enclosing function. The declared type
 * comes from a type annotation, from the declaring function's comments, or from an identifier
 * after an instanceof keyword; the inferred type can fall back to the matching parameter of an
 * overridden method. Name, type, optional, rest and strictness flags are bundled into a type
 * decorator that is cached per parameter.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.ActionScriptPsiImplUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.stubs.JSVariableStubBase;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParameterImpl extends JSVariableBaseImpl<JSParameterStub, JSParameter> implements JSParameter, StubBasedPsiElement<JSVariableStubBase> {
  /**
   * Key under which each parameter stores its cached type decorator.
   */
  private static final Key<ParameterizedCachedValue<JSParameterTypeDecorator, JSParameterImpl>> TYPE_KEY = Key.create("js.parameter.type");
  /**
   * Works out the rest flag from the stub if one exists; otherwise a `...` token marks a rest
   * parameter, and a parameter without a colon type annotation asks its function.
   */
  private final static ParameterizedCachedValueProvider<JSParameterTypeDecorator, JSParameterImpl> TYPE_PROVIDER
      = psi -> {
        JSParameterStub stub = psi.getGreenStub();
        boolean isTypeRest;
        if (stub != null) {
          isTypeRest = stub.isTypeRest();
        }
        else {
          isTypeRest = psi.isRest();

          if (!isTypeRest) {
            if (psi.getNode().findChildByType(JSTokenTypes.COLON) == null) {
              // The grandparent is taken as the declaring function, with the parameter list in
              // between; for any other kind of grandparent the flag stays false.
              PsiElement decl = psi.getParent().getParent();
              if (decl instanceof JSFunctionBaseImpl) {
                isTypeRest = ((JSFunctionBaseImpl)decl).isRest(psi);
              }
            }
          }
        }
        JSParameterTypeDecorator decorator = new JSParameterTypeDecoratorImpl(psi.getName(), psi.getJSType(), psi.isOptional(), isTypeRest,
                                                                              psi.isTypeStrict());
        // The parameter itself is the dependency, so the cached decorator is recomputed after the
        // parameter changes.
        return CachedValueProvider.Result.create(decorator, psi);
      };

  public JSParameterImpl(ASTNode node) {
    super(node);
  }

  public JSParameterImpl(JSParameterStub stub) {
    super(stub, JSStubElementTypes.FORMAL_PARAMETER);
  }

  public JSParameterImpl(JSParameterStub stub, JSStubElementType<JSParameterStub, JSParameter> nodeType) {
    super(stub, nodeType);
  }

  @Override
  public JSFunction getDeclaringFunction() {
    // The owner is the nearest enclosing function or catch block, so a catch-block parameter
    // yields null here.
    final JSElement owner = getOwner(this);
    return owner instanceof JSFunction ? (JSFunction)owner : null;
  }

  @Override
  public boolean isRest() {
    final JSParameterStub parameterStub = getGreenStub();
    // The stub answers without loading the AST; otherwise the `...` token decides.
    if (parameterStub != null) return parameterStub.isRest();

    return getNode().findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
  }

  @Override
  public boolean isOptional() {
    final JSParameterStub parameterStub = getGreenStub();
    if (parameterStub != null) return parameterStub.isOptional();

    // The checks run in order: a default value makes any parameter optional, ActionScript stops
    // there, a `?` after the name makes it optional, a type declaration child makes it required,
    // and otherwise the function decides.
    if (getInitializer() != null) return true;

    if (DialectDetector.isActionScript(this)) return false;

    final PsiElement firstChild = getFirstChild();
    if (firstChild != null) {
      // Only the token right after the first child is checked, which matches the form `name?`.
      final PsiElement next = firstChild.getNextSibling();
      if (next != null && next instanceof LeafPsiElement) {
        if (((LeafPsiElement)next).getElementType() == JSTokenTypes.QUEST) {
          return true;
        }
      }
    }
    // A typed parameter without `?` is required and the function is not consulted.
    if (PsiTreeUtil.getChildOfType(this, JSTypeDeclaration.class) != null) {
      return false;
    }
    final JSFunction function = getDeclaringFunction();
    return function instanceof JSFunctionBaseImpl && ((JSFunctionBaseImpl)function).isOptional(this);
  }

  protected boolean isTypeStrict() {
    final JSParameterStub stub = getGreenStub();
    if (stub != null) return stub.isTypeStrict();

    final JSType jsType = getJSType();
    // When a type is found, the strictness of its source decides.
    if (jsType != null) return jsType.getSource().isStrict();

    PsiElement fun = getParent().getParent();
    if (!(fun instanceof JSFunctionBaseImpl)) return false; // parameter of catch clause

    final JSFunctionBaseImpl function = (JSFunctionBaseImpl) fun;
    return function.isTypeExplicitlyDeclared(this);
  }

  @NotNull
  @Override
  public JSParameterTypeDecorator getTypeDecorator() {
    // Computed lazily by TYPE_PROVIDER, with this parameter passed as the provider's argument.
    return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, TYPE_KEY, TYPE_PROVIDER, false, this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSParameter(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public Icon getIcon(int flags) {
    return PlatformIcons.PARAMETER_ICON;
  }

  @Override
  public JSAttributeList getAttributeList() {
    return JSUtils.getAttributeList(this);
  }

  @Override
  public ASTNode findNameIdentifier() {
    return findParameterNameIdentifier(getNode());
  }

  @Nullable
  @Override
  public PsiElement getDeclarationElement() {
    return getNameIdentifier();
  }

  @Nullable
  public static ASTNode findParameterNameIdentifier(final ASTNode node) {
    return findVariableNameIdentifier(node);
  }

  @Override
  public void delete() throws IncorrectOperationException {
    // The parameter list handles the deletion first; the generic delete runs only when it reports
    // that it did not.
    if (!JSParameterListImpl.handleChildDeletion(this)) {
      super.delete();
    }
  }

  @Override
  public PsiElement getTypeElement() {
    // ActionScript and the other dialects find the type element with different helpers.
    if (DialectDetector.isActionScript(this)) {
      return ActionScriptPsiImplUtil.getTypeElementFromDeclaration(this);
    } else {
      return JSPsiImplUtils.getTypeElementFromDeclaration(this);
    }
  }

  @Nullable
  @Override
  public JSType calculateType() {
    return doGetExplicitlyDeclaredType();
  }

  @Nullable
  @Override
  protected JSType doGetExplicitlyDeclaredType() {
    // Destructuring levels are skipped up to the top-level declaration. If its parent is a
    // function, the type comes only from that function's annotation or comments, and the
    // instanceof fallback below is never reached.
    PsiElement top = JSDestructuringUtil.getParentSkippingDestructuring(this);
    if (top != null) {
      PsiElement parent = top.getParent();
      if (parent instanceof JSFunctionBaseImpl) {
        return doGetTypeFromFunction((JSFunctionBaseImpl)parent);
      }
    }

    JSType explicitType = super.doGetExplicitlyDeclaredType();
    if (explicitType == null) {
      // fall back to the identifier following an "instanceof" keyword inside the parameter
      ASTNode node = getNode();
      ASTNode instance = node.findChildByType(JSTokenTypes.INSTANCEOF_KEYWORD);
      if (instance != null) {
        // The search starts at the instanceof keyword, so with parameter text `e instanceof Error`
        // the identifier found is Error, which becomes the type.
        ASTNode second = node.findChildByType(JSKeywordSets.IDENTIFIER_TOKENS_SET, instance);
        if (second != null) {
          explicitType = JSTypeUtils.createType(
            JSPsiImplUtils.getNameFromIdentifier(second),
            JSTypeSourceFactory.createTypeSource(this, true)
          );
        }
      }
    }
    return explicitType;
  }

  @Nullable
  private JSType doGetTypeFromFunction(JSFunctionBaseImpl parent) {
      // A type annotation on the declaration wins over the function's comments.
      JSType type = JSPsiImplUtils.getTypeFromDeclaration(this);
      if (type != null) {
        return type;
      }
      else {
        JSType commentType = parent.getTypeFromComments(this);
        if (commentType != null) {
          // Parts of the comment type that have an empty source get a source created from this
          // parameter.
          commentType = JSTypeBaseImpl.replaceEmptySourceRecursive(commentType, JSTypeSourceFactory.createTypeSource(this, true));
        }
        return commentType;
      }
  }

  @Nullable
  @Override
  public JSType getInferredType() {
    final JSType jsType = super.getJSType();
    if (jsType == null) {
      JSFunction function = getDeclaringFunction();

      // Only an untyped parameter of an overriding function borrows the type of the matching
      // parameter in the super method.
      if (function != null && function.isOverride()) {
        final JSParameter matched = JSInheritanceUtil.findMatchedSuperParameter(this, function);
        if (matched != null) {
          return matched.getJSType();
        }
      }
    }
    return jsType;
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    // The assert requires every parameter to sit inside a function or catch block.
    PsiElement fun = getOwner(this);
    assert fun != null;
    if (fun instanceof JSFunction) {
      PsiElement elt = JSDocumentationUtils.findFunctionComment((JSFunction)fun);
      if (elt != null) {
        // The function's doc comment is added to the scope, so uses of the parameter inside that
        // comment are searched too.
        PsiElement[] array = {elt, fun};
        return new LocalSearchScope(array);
      }
    }
    return new LocalSearchScope(fun);
  }


  @Nullable
  public static JSElement getOwner(@NotNull JSParameterListElement parameter) {
    return PsiTreeUtil.getParentOfType(parameter, JSFunction.class, JSCatchBlock.class);
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    // An invalid element yields no references instead of querying the providers.
    return isValid()? ReferenceProvidersRegistry.getReferencesFromProviders(this):PsiReference.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public String getLiteralOrReferenceInitializerText() {
    final JSParameterStub stub = getGreenStub();
    // The stub answers first, then the superclass; only after both give nothing is the default
    // value read from the doc comment.
    if (stub != null) return stub.getLiteralOrReferenceInitializerText();

    final String superText = super.getLiteralOrReferenceInitializerText();
    if (superText != null) return superText;

    final PsiComment docComment = JSDocumentationUtils.findDocComment(this);
    final String name = getName();
    if (docComment instanceof JSDocComment && name != null) {
      // The doc comment is asked for the default value of the unqualified parameter name.
      return ((JSDocComment)docComment).getDefaultValue(JSQualifiedNameImpl.create(name, null));
    }
    return null;
  }

  public boolean isExported() {
    return false;
  }

  @Override
  public boolean isDecoratorRest() {
    // Reads the rest flag from the cached decorator, which also covers rest status reported by the
    // declaring function.
    return getTypeDecorator().isRest();
  }

  public boolean isExportedWithDefault() {
    return false;
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  public boolean hasBlockScope() {
    return false;
  }
}
