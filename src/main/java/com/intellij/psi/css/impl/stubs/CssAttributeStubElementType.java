package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.CssAttribute;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.impl.CssAttributeImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.stubs.index.CssAttributeIndex;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of an attribute selector; the stub keeps "element.attribute", its key in the attribute index.
 */
public class CssAttributeStubElementType extends CssStubElementType<CssNamedStub, CssAttribute> {
  public CssAttributeStubElementType() {
    super("CSS_ATTRIBUTE");
  }

  @Override
  public CssAttribute createPsi(@NotNull CssNamedStub stub) {
    return new CssAttributeImpl(stub, this);
  }

  @NotNull
  @Override
  public CssAttribute createElement(@NotNull ASTNode node) {
    return new CssAttributeImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssAttribute psi, StubElement parentStub) {
    // The stub keeps the index key rather than the bare attribute name, so its getName gives
    // "element.attribute".
    return new CssNamedStub(parentStub, this, getIndexKey(psi));
  }

  @Override
  public void serialize(@NotNull CssNamedStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
  }

  @NotNull
  @Override
  public CssNamedStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new CssNamedStub(parentStub, this, dataStream.readNameString());
  }

  @Override
  public void indexStub(@NotNull CssNamedStub stub, @NotNull IndexSink sink) {
    String key = stub.getName();
    if (key != null) {
      // Only stubs with a key are indexed.
      sink.occurrence(CssAttributeIndex.KEY, key);
    }
  }

  /**
   * "element.attribute" for an attribute selector of the element, "*.attribute" for any element.
   */
  @NotNull
  private static String getIndexKey(@NotNull CssAttribute attribute) {
    CssSimpleSelector selector = PsiTreeUtil.getParentOfType(attribute, CssSimpleSelector.class);
    // An attribute outside a simple selector is indexed as if for any element.
    String elementName = selector != null ? selector.getElementName() : "";
    // Element names are lowercased; attribute names are kept as written. For example,
    // "INPUT[type]" gives "input.type", and a selector with no element name gives "*.type".
    return (elementName.isEmpty() ? "*" : StringUtil.toLowerCase(elementName)) + "." + attribute.getAttributeName();
  }
}
