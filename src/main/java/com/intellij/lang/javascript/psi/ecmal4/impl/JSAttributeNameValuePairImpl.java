/*
 * Implements one name=value pair inside a metadata attribute, reading its name and value from a
 * loaded stub when there is one and from the syntax tree otherwise. The name is the first child
 * token in IDENTIFIER_TOKENS_SET, and the value is the node found by JSPsiImplUtils with its
 * surrounding quotes stripped. getReferences returns the provider-registered references plus a
 * NameReference over the name token. That NameReference resolves through the parent attribute's
 * backing XML element descriptor. Navigation goes to the matching pair (same name and simple
 * value) in the parent's navigation target, and renaming is refused.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeNameValuePairStub;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAttributeNameValuePairImpl extends JSStubElementImpl<JSAttributeNameValuePairStub> implements JSAttributeNameValuePair {

  /**
   * Adds the default keyword to the identifier tokens, so a pair whose name is lexed as that
   * keyword still yields a name token.
   */
  public static final TokenSet IDENTIFIER_TOKENS_SET = TokenSet.orSet(JSKeywordSets.IDENTIFIER_TOKENS_SET, TokenSet.create(JSTokenTypes.DEFAULT_KEYWORD));

  public JSAttributeNameValuePairImpl(ASTNode node) {
    super(node);
  }

  public JSAttributeNameValuePairImpl(JSAttributeNameValuePairStub node) {
    super(node, JSElementTypes.ATTRIBUTE_NAME_VALUE_PAIR);
  }

  /**
   * Comparing.equal treats two nulls as equal, and values are compared after quote stripping, so
   * name="x" and name='x' count as equivalent.
   */
  public static boolean areEquivalent(@NotNull JSAttributeNameValuePair v1, @NotNull JSAttributeNameValuePair v2) {
    return Comparing.equal(v1.getName(), v2.getName()) && Comparing.equal(v1.getSimpleValue(), v2.getSimpleValue());
  }

  @NotNull
  public PsiElement getNavigationElement() {
    PsiElement parent = getParent();
    if (parent instanceof JSAttribute) {
      final PsiElement navElement = parent.getNavigationElement();
      // When the parent attribute navigates somewhere else, the pair with the same name and value
      // is looked up there; if none matches, the default navigation element is used.
      if (navElement != parent) {
        assert navElement instanceof JSAttribute;
        for (JSAttributeNameValuePair pair : ((JSAttribute)navElement).getValues()) {
          if (areEquivalent(this, pair)) return pair;
        }
      }
    }
    return super.getNavigationElement();
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSAttributeNameValuePair(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public ItemPresentation getPresentation() {
    final String value = getSimpleValue();

    // Only a pair named "name" that has a value gets this presentation; for name="change" inside
    // class a.b.C, it shows "change" located at a.b.C, or at the file name when the pair is
    // outside any class.
    if (value != null && "name".equals(getName())) {
      final PsiFile file = getContainingFile();

      // Without a containing file there is no fallback location string, so the default
      // presentation is used.
      if (file == null) return super.getPresentation();
      JSClass jsClass = PsiTreeUtil.getParentOfType(this, JSClass.class);
      final String qName = (jsClass != null ? jsClass.getQualifiedName() : null);

      return new ItemPresentation() {
        public String getPresentableText() {
          return value;
        }

        public String getLocationString() {
          return qName != null ? qName:file.getName();
        }

        public Icon getIcon(boolean unused) {
          return JSAttributeNameValuePairImpl.this.getIcon(0);
        }
      };
    }
    return super.getPresentation();
  }

  @Override
  public String getName() {
    // getGreenStub only returns a stub that is already loaded, so this avoids building the tree;
    // otherwise the name token's text is used, or null when there is no such token.
    JSAttributeNameValuePairStub stub = getGreenStub();
    if (stub != null) return stub.getName();
    final PsiElement id = getNameIdentifier();
    return id != null ? id.getText() : null;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Renaming a pair is not supported and always throws.
    throw new IncorrectOperationException();
  }

  @Nullable
  public ASTNode getValueNode() {
    return findValueNode();
  }

  @Nullable
  public String getSimpleValue() {
    // The stub stores the value already unquoted; from the tree, a value written "foo" becomes
    // foo, and a missing value node gives null.
    JSAttributeNameValuePairStub stub = getGreenStub();
    if (stub != null) {
      return stub.getValue();
    }
    final ASTNode expression = findValueNode();
    return expression != null ? StringUtil.stripQuotesAroundValue(expression.getText()) : null;
  }

  @Nullable
  public ASTNode findValueNode() {
    return JSPsiImplUtils.findAnnotationAttributeValueNode(getNode());
  }

  @NotNull
  public PsiReference[] getReferences() {
    PsiReference nameRef = null;
    ASTNode attrName = getNode().findChildByType(IDENTIFIER_TOKENS_SET);

    if (attrName != null) {
      nameRef = new NameReference(attrName);
    }

    // The name reference, when present, is placed after all provider references.
    PsiReference[] valueRefs = ReferenceProvidersRegistry.getReferencesFromProviders(this);
    return nameRef != null ? ArrayUtil.append(valueRefs, nameRef, PsiReference.class) : valueRefs;
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    return getNode().findChildByType(IDENTIFIER_TOKENS_SET);
  }

  public PsiElement getNameIdentifier() {
    final ASTNode node = findNameIdentifier();

    return node != null? node.getPsi() : null;
  }

  /**
   * Hard reference on the name token that resolves the name to the matching attribute declaration
   * of the parent's backing descriptor.
   */
  private class NameReference implements PsiReference, EmptyResolveMessageProvider {
    private final ASTNode myNode;

    NameReference(ASTNode node) {
      myNode = node;
    }

    @NotNull
    public PsiElement getElement() {
      return JSAttributeNameValuePairImpl.this;
    }

    @NotNull
    public TextRange getRangeInElement() {
      // The range is relative to this element: with the element's text offset at 120 and a
      // four-character name token starting at 120, the range is 0 to 4.
      int offset = myNode.getStartOffset() - getTextOffset();
      return new TextRange(offset, offset + myNode.getTextLength());
    }

    public PsiElement resolve() {
      final String name = getCanonicalText();
      // The "_DEFAULT_" name never resolves to anything.
      if ("_DEFAULT_".equals(name)) return null;
      // Requires the parent to be a JSAttributeImpl, because of the cast.
      final JSAttributeImpl parent = (JSAttributeImpl) getParent();
      final XmlElementDescriptor descriptor = parent.getBackedDescriptor();

      // With a descriptor, an unknown name resolves to null and is reported using the message
      // below; with no descriptor, the pair resolves to itself and is never flagged.
      if (descriptor != null) {
        final XmlAttributeDescriptor attributeDescriptor = descriptor.getAttributeDescriptor(name, null);
        return attributeDescriptor != null ? attributeDescriptor.getDeclaration() : null;
      }
      return getElement();
    }

    @NotNull
    public String getCanonicalText() {
      return myNode.getText();
    }

    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      throw new IncorrectOperationException();
    }

    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      throw new IncorrectOperationException();
    }

    public boolean isReferenceTo(@NotNull PsiElement element) {
      final PsiManager mgr = getElement().getManager();
      // The name is re-resolved on each call and compared through the manager's equivalence check.
      return mgr.areElementsEquivalent(resolve(), element);
    }

    @NotNull
    public Object[] getVariants() {
      final JSAttributeImpl parent = (JSAttributeImpl) getParent();
      final XmlElementDescriptor elementDescriptor = parent.getBackedDescriptor();
      if (elementDescriptor != null) {
        final XmlAttributeDescriptor[] attrDescriptors = elementDescriptor.getAttributesDescriptors(null);
        // Only the first descriptor named "_DEFAULT_" is removed, and the method returns at once;
        // with no backing descriptor, there are no variants.
        for (int i = 0; i < attrDescriptors.length; i++) {
          XmlAttributeDescriptor attr = attrDescriptors[i];
          if ("_DEFAULT_".equals(attr.getName())) {
            return ArrayUtil.remove(attrDescriptors, i);
          }
        }
        return attrDescriptors;
      }
      return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
    }

    /**
     * Not soft, so a null resolve is shown to the user as an error with the pattern below.
     */
    public boolean isSoft() {
      return false;
    }

    @NotNull
    public String getUnresolvedMessagePattern() {
      return "Unknown metadata attribute";
    }
  }
}
