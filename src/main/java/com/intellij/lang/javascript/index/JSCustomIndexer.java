/*
 * Walks a file's PSI tree to collect index entries: framework handlers may claim each element
 * first, then XML tags yield implicit elements. A stack of namespaces mirrors tag nesting, with
 * one push per XmlTag in visitElement and one pop in elementFinished, so peek gives the enclosing
 * tag's namespace. processXmlTag turns a valid name attribute into a Tag element under the parent
 * namespace, a Bindows XML id into a Tag element without namespace, and a script data-main value
 * into a single custom entry. Implicit elements are keyed by the attribute value's text and
 * positioned at its start offset.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSTagContextBuilder;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSExtendingTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.xml.util.HtmlUtil;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSCustomIndexer extends JSRecursiveWalkingElementVisitor {

  @NotNull protected final PsiFile myFile;
  @NotNull protected final JSIndexContentBuilder myIndexBuilder;

  // namespaces of the enclosing XML tags
  @NotNull
  protected final Deque<JSQualifiedName> myNamespaces;

  private final List<FrameworkIndexingHandler> myHandlers;

  public JSCustomIndexer(@NotNull PsiFile file, @NotNull JSIndexContentBuilder indexBuilder) {
    myFile = file;
    myIndexBuilder = indexBuilder;
    myNamespaces = new LinkedList<>();
    // Handlers are fixed at construction; the list is empty when the file disables them.
    myHandlers = FrameworkIndexingHandler.getExtensions(file);
  }

  /**
   * Runs each handler's file-level hook with this indexer's builder, independent of the tree walk.
   */
  public void processJsFile(@NotNull JSFile file) {
    for (FrameworkIndexingHandler indexingHandler : myHandlers) {
      indexingHandler.processFile(file, myIndexBuilder);
    }
  }

  @Override
  public void visitElement(PsiElement element) {
    boolean notProcessed = true;
    for(int i = 0; i < myHandlers.size(); i++) { 
      FrameworkIndexingHandler handler = myHandlers.get(i);
      if (handler.canProcessCustomElement(element)) {
        // Every capable handler still runs, because the right side of &= is always evaluated. If
        // any of them returns false, the element counts as claimed.
        notProcessed &= handler.processCustomElement(element, myIndexBuilder);
      }
    }

    if (element instanceof XmlTag) {
      // A tag is pushed even when claimed, using EMPTY, so the pop in elementFinished stays
      // balanced. Children of a claimed tag then see EMPTY rather than null as their parent
      // namespace, so they are not placed under Document.
      myNamespaces.push(notProcessed ? processXmlTag((XmlTag)element) : JSQualifiedNameImpl.EMPTY);
    }

    // Children are walked after the push, so they see this tag's namespace.
    super.visitElement(element);
  }

  @Override
  protected void elementFinished(@NotNull PsiElement element) {
    if (element instanceof XmlTag) {
      // Mirrors the push in visitElement; both are keyed on the same instanceof test.
      myNamespaces.pop();
    }
    super.elementFinished(element);
  }

  protected JSQualifiedName processXmlTag(XmlTag element) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(myFile);
    // && binds tighter than ||, so this is true for a JavaScript dialect or for any HTML file.
    final boolean isHtml = dialect != null && dialect.isJavaScript() || HtmlUtil.isHtmlFile(element);

    // Null for an outermost tag, since nothing has been pushed yet.
    JSQualifiedName currentNs = myNamespaces.peek();
    JSQualifiedName namespaceToVisitChildren = currentNs;
    XmlAttribute nameAttribute = element.getAttribute("name");
    XmlAttributeValue valueElement;
    String name;
    if (nameAttribute != null &&
      (valueElement = nameAttribute.getValueElement()) != null &&
      (name = valueElement.getValue()) != null &&
      JSSymbolUtil.isValidPropertyName(name)) {

      JSQualifiedName ns = currentNs;
      if (ns == null) {
        // Example: for <form name="f"><input name="q"/></form>, f goes under Document and its
        // children use Document.f. q is then indexed in Document.f, and its children use
        // Document.f.q.
        ns = JSQualifiedNameImpl.create("Document", null);
      }
      JSQualifiedName childNs = JSQualifiedNameImpl.create(name, ns);
      JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, null)
        .setNamespace(ns)
        .setNamespaceExplicitlyDeclared(true)
        .setType(JSImplicitElement.Type.Tag);

      if (isHtml) {
        // For HTML, the element's type is the tag's own qualified name (e.g. Document.f) extended
        // with HTMLElement, stored in serialized form.
        JSType type = JSNamedTypeFactory.createType(childNs.getQualifiedName(), JSTypeSource.EMPTY, JSContext.UNKNOWN);
        JSType mixed = JSNamedTypeFactory.createType("HTMLElement", JSTypeSource.EMPTY, JSContext.UNKNOWN);
        JSExtendingTypeImpl extendingType = new JSExtendingTypeImpl(type, mixed, JSTypeSource.EMPTY);
        builder.setTypeString(JSTypeUtils.serializeType(extendingType));
      }

      addImplicitElement(nameAttribute, builder);
      // Without a valid name attribute, children keep the parent's namespace unchanged.
      namespaceToVisitChildren = childNs;
    }

    XmlAttribute idAttribute = element.getAttribute("id");
    String id = idAttribute == null ? null : idAttribute.getValue();

    // Id-based elements are created only for Bindows XML files. They get a null namespace and a
    // type name derived from the tag.
    if (idAttribute != null && id != null && JSTagContextBuilder.isBindowsXml(myFile)) {
      JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(id, null);
      builder
        .setNamespace(null)
        .setNamespaceExplicitlyDeclared(true)
        .setType(JSImplicitElement.Type.Tag)
        .setTypeString(JSTagContextBuilder.getTypeName(element));

      addImplicitElement(idAttribute, builder);
    }

    if("script".equals(element.getName())) {
      String dataMain = element.getAttributeValue("data-main");
      if(dataMain != null) {
        // Records the script's data-main value under a single fixed key.
        myIndexBuilder.myCustomSingleEntries.put("js.require.data.main", dataMain);
      }
    }

    // This is what visitElement pushes for the tag's children.
    return namespaceToVisitChildren;
  }

  protected void addImplicitElement(XmlAttribute source, JSImplicitElementImpl.Builder builder) {
    addImplicitElement(source, builder, myIndexBuilder);
  }

  public static void addImplicitElement(XmlAttribute source, JSImplicitElementImpl.Builder builder, JSIndexContentBuilder indexBuilder) {
    final XmlAttributeValue valueElement = source.getValueElement();
    // Expects the value element's children to be an opening quote followed by the value token. An
    // unquoted value has no sibling after its first child, and an empty "" has a closing quote
    // there, so both are skipped.
    PsiElement openingQuote = valueElement == null ? null : valueElement.getFirstChild();
    PsiElement actualAttrValue = openingQuote == null ? null : openingQuote.getNextSibling();
    if (actualAttrValue == null || actualAttrValue.getNode().getElementType() != XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) return;
    final String name = actualAttrValue.getText();
    // The offset is the start of the value token, just past the opening quote.
    final JSImplicitElementsIndex.JSElementProxy proxy = new JSImplicitElementsIndex.JSElementProxy(
      builder, actualAttrValue.getTextRange().getStartOffset());
    indexBuilder.addImplicitElement(name, proxy);
  }
}
