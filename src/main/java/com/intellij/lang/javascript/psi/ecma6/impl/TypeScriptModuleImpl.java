package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;

import javax.swing.Icon;

import icons.JavaScriptPsiIcons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TypeScript namespace or module: {@code namespace A.B {...}} (the innermost segment; the outer
 * ones are implicit modules), an external module {@code declare module "name" {...}} (with no body
 * it is a shorthand ambient module) or {@code declare global {...}}. The statements of the body are
 * direct children; they are visible inside the module.
 */
public class TypeScriptModuleImpl extends JSQualifiedNamedElementBaseImpl<TypeScriptModuleStub>
  implements TypeScriptModule<TypeScriptModuleStub>, JSSuppressionHolder {
  /**
   * Lets getStubOrPsiChildren build a typed JSSourceElement array.
   */
  private static final ArrayFactory<JSSourceElement> SOURCE_ELEMENT_ARRAY_FACTORY = JSSourceElement[]::new;
  /**
   * If any one of these is a child, hasImplicitExportForDeclarations turns false.
   */
  private static final TokenSet EXPORT_STATEMENTS = TokenSet.create(
    ES6ElementTypes.EXPORT_DECLARATION, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT, TypeScriptElementTypes.EXPORT_ASSIGNMENT);

  public TypeScriptModuleImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public TypeScriptModuleImpl(@NotNull final TypeScriptModuleStub stub) {
    // The element type comes from the stub, not from a fixed constant.
    super(stub, stub.getStubType());
  }

  /**
   * The name of a module node: the last segment of a dotted name, the string of an external
   * module, or the {@code global} keyword.
   */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull final ASTNode node) {
    // the parser leaves the last segment of the name a plain identifier, after the qualifier's reference
    final ASTNode identifier = node.findChildByType(JSTokenTypes.IDENTIFIER);
    if (identifier != null) return identifier;
    // Reached only when there is no plain identifier. The name element of the reference is
    // returned, not the whole reference.
    final ASTNode reference = node.findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    if (reference != null) return JSReferenceExpressionImpl.getNameElement(reference);
    final ASTNode literal = node.findChildByType(JSStubElementTypes.LITERAL_EXPRESSION);
    if (literal != null) return literal;
    // Null when the node has none of the name forms.
    return node.findChildByType(JSTokenTypes.GLOBAL_KEYWORD);
  }

  /**
   * From outside (no {@code lastParent}) the module itself is offered; from inside, what its
   * statements declare. Shared with the implicit modules of dotted names.
   */
  public static boolean processModuleDeclarations(@NotNull final JSElement module,
                                                  @NotNull final PsiScopeProcessor processor,
                                                  @NotNull final ResolveState state,
                                                  @Nullable final PsiElement lastParent) {
    // From outside, only the module itself is offered, so its members are reached through its
    // name. The processor's result is passed back to the caller.
    if (lastParent == null) return processor.execute(module, state);
    for (PsiElement child = module.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Tokens and other non-statement children declare nothing.
      if (!(child instanceof JSSourceElement)) continue;
      // Each statement is asked as if from outside (null lastParent), with the element the walk
      // came from as the place. A false result stops the walk at once.
      if (!child.processDeclarations(processor, state, null, lastParent)) return false;
    }
    return true;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptModule(this);
    }
    else {
      // Non-JS visitors see a plain element.
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    return findNameIdentifier(getNode());
  }

  @Override
  @Nullable
  public String getName() {
    // The stub answers without loading the tree; the stub and the tree must give the same name.
    final TypeScriptModuleStub stub = getGreenStub();
    if (stub != null) return stub.getName();
    return doGetName();
  }

  /**
   * The name from the tree: the identifier, or the string of an external module with its quotes.
   */
  @Nullable
  protected String doGetName() {
    final ASTNode name = findNameIdentifier();
    // For {@code declare module "fs"} this is {@code "fs"} with its quotes.
    return name != null ? name.getText() : null;
  }

  @Override
  @Nullable
  public String getQualifiedName() {
    final TypeScriptModuleStub stub = getGreenStub();
    if (stub != null) return stub.getQualifiedName();
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final TypeScriptModuleStub stub = getGreenStub();
    return stub != null ? stub.getNamespace() : JSPsiImplUtils.getNamespace(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    final TypeScriptModuleStub stub = getGreenStub();
    if (stub != null) return stub.isNamespaceExplicitlyDeclared();
    // Without a stub this is worked out from the tree.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    // Members are reached through the module name, not through an instance.
    return JSContext.STATIC;
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public boolean useTypesFromJSDoc() {
    return false;
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  /**
   * The string naming an external module, with its quotes; null for a namespace.
   */
  @Override
  @Nullable
  public String getExternalModuleText() {
    final ASTNode name = findNameIdentifier();
    // Only the string form counts. A namespace or {@code declare global} gives null.
    return name != null && name.getElementType() == JSStubElementTypes.LITERAL_EXPRESSION ? name.getText() : null;
  }

  /**
   * A namespace named by identifiers, as opposed to an external module or a global augmentation.
   */
  @Override
  public boolean isInternal() {
    final TypeScriptModuleStub stub = getGreenStub();
    if (stub != null) return stub.isInternal();
    // Only a namespace has an identifier or reference child; the string and {@code global} forms
    // have neither.
    return getNode().findChildByType(TokenSet.create(JSTokenTypes.IDENTIFIER, JSElementTypes.REFERENCE_EXPRESSION)) != null;
  }

  @Override
  public boolean isGlobalScopeAugmentation() {
    // Always read from the tree, never from the stub.
    return getNode().findChildByType(JSTokenTypes.GLOBAL_KEYWORD) != null;
  }

  /**
   * Whether it adds to a module declared elsewhere: {@code declare global} and an external module
   * declared inside a module file.
   */
  @Override
  public boolean isAugmentation() {
    final TypeScriptModuleStub stub = getGreenStub();
    if (stub != null) return stub.isAugmentation();
    // The global form is checked first; for it the parent file does not matter.
    if (isGlobalScopeAugmentation()) return true;
    // {@code declare module "x"} counts only in a file that is itself an external module; in a
    // script it declares the module.
    return !isInternal() && ES6PsiUtil.isExternalModule(getParent());
  }

  /**
   * {@code declare module "name";} without a body.
   */
  @Override
  public boolean isShorthandAmbientModule() {
    // Example: {@code declare module "x";} has no {@code \{}, so it is true. A namespace or a
    // global augmentation is never shorthand.
    return !isInternal() && !isGlobalScopeAugmentation() && getNode().findChildByType(JSTokenTypes.LBRACE) == null;
  }

  /**
   * Whether the module exists at run time: it declares a value (not only types, interfaces and
   * imports of types), or holds a module that does.
   */
  @Override
  public boolean isInstantiated() {
    // An empty module is not instantiated. {@code namespace N \{ interface I \{\} \}} gives false;
    // {@code namespace N \{ const x = 1 \}} gives true.
    for (JSSourceElement statement : getStatements()) {
      if (statement instanceof TypeScriptInterface || statement instanceof TypeScriptTypeAlias ||
          statement instanceof JSImportStatement) {
        continue;
      }
      if (statement instanceof TypeScriptModule) {
        // A nested module counts only if it is itself instantiated, checked recursively.
        if (((TypeScriptModule<?>)statement).isInstantiated()) return true;
        continue;
      }
      // Any other statement, such as a variable, function, class or enum, creates a value.
      return true;
    }
    return false;
  }

  /**
   * In an ambient module without export statements every declaration is exported.
   */
  @Override
  public boolean hasImplicitExportForDeclarations() {
    // A module that is not ambient never exports implicitly.
    if (!TypeScriptPsiUtil.isAmbientDeclaration(this)) return false;
    // Even one export statement means only what is written as exported is exported.
    return getNode().getChildren(EXPORT_STATEMENTS).length == 0;
  }

  @NotNull
  private JSSourceElement[] getStatements() {
    // Served from the stubs when they exist, so the tree is not loaded.
    return getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS, SOURCE_ELEMENT_ARRAY_FACTORY);
  }

  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    return processModuleDeclarations(this, processor, state, lastParent);
  }

  @Override
  public Icon getIcon(final int flags) {
    return JavaScriptPsiIcons.Classes.Typescript_Module;
  }
}
