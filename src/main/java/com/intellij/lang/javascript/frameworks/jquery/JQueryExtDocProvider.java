/*
 * Builds HTML documentation for jQuery methods from a local XML documentation file.
 * fetchExternalDocumentation parses the file named by the provider's URL, looks up each documented
 * element's method entries by qualified name and then by simple name, and renders every match
 * through generateDoc. generateDoc writes an entry's signatures, short description, per-signature
 * parameter tables and long description, using the helpers below, all of which append to one
 * shared StringBuilder. Failures come back as a message string instead of an exception.
 */
package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.library.JSExternalDocumentationProvider;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JQueryExtDocProvider extends JSExternalDocumentationProvider {
  private static final String FILE_PREFIX = "file://";

  public JQueryExtDocProvider(String docUrl) {
    super(docUrl);
  }

  @Override
  public String fetchExternalDocumentation(Project project, PsiElement original, List<String> docUrls) {
    try {
      StringBuilder result = new StringBuilder();
      // The XML file is parsed anew on each call; nothing is cached between lookups.
      Document doc = parseDocument();

      final List<PsiElement> docElements = JSDocumentationUtils.getElementsForExternalDocumentation(original);
      for (final PsiElement element : docElements) {
        if (element instanceof JSQualifiedNamedElement) {
          // PSI names are read under a read action; the qualified name is tried first, and the
          // simple name is queried only when the qualified one selects no entries.
          Pair<XPath, NodeList> selection = ReadAction.compute(()->{
            JSQualifiedNamedElement qualifiedNamedElement = (JSQualifiedNamedElement)element;
            String qualifiedName = qualifiedNamedElement.getQualifiedName();
            Pair<XPath, NodeList> sel = selectNodes(doc, qualifiedName);
            if (sel.second.getLength() == 0) {
              String simpleName = qualifiedNamedElement.getName();
              sel = selectNodes(doc, simpleName);
            }
            return sel;
          });
          // Each matching entry is rendered in turn with a rule between entries; the XPath
          // returned with the nodes is reused for generateDoc's relative queries.
          for (int i = 0; i < selection.second.getLength(); i++) {
            if (i > 0) {
              result.append("<br><hr>");
            }
            generateDoc(selection.first, selection.second.item(i), result);
          }
        }
      }
      String docText = result.toString();
      // An empty result covers both the case of no qualified named elements and the case of no
      // matching entries.
      return docText.isEmpty() ? "jQuery documentation not found" : docText;
    }
    catch (Exception e) {
      // Any failure, such as a missing file or an XPath error, is returned as text; an exception
      // without a message gives "Document parsing error null".
      return "Document parsing error " + e.getMessage();
    }
  }

  /**
   * Makes a fresh XPath for each lookup whose resolver answers every variable with the name, so
   * $name resolves to it and only entries whose type is 'method' match; a null name becomes the
   * string "null" through String.valueOf.
   */
  private static Pair<XPath, NodeList> selectNodes(Document doc, String name) throws XPathExpressionException {
    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();
    // the name is passed as a variable so that quotes in it cannot alter the query
    String nameValue = String.valueOf(name);
    xpath.setXPathVariableResolver(variable -> nameValue);
    XPathExpression expr = xpath.compile("//entry[@name=$name and @type='method']");
    Object selectionResult = expr.evaluate(doc, XPathConstants.NODESET);
    return Pair.create(xpath, (NodeList)selectionResult);
  }

  private Document parseDocument() throws Exception {
    // External general and parameter entities and XInclude are turned off on the factory before
    // the builder is created from it.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setXIncludeAware(false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    String filePath = myDocUrl.startsWith(FILE_PREFIX) ? myDocUrl.substring(FILE_PREFIX.length()) : myDocUrl;
    return db.parse(new File(filePath));
  }

  private static void generateDoc(XPath xpath, Node entryNode, StringBuilder result) throws XPathExpressionException {
    NodeList signatureList = (NodeList)xpath.evaluate("./signature", entryNode, XPathConstants.NODESET);
    // The first signature gets no separator and each later one is preceded by a bold OR, so three
    // signatures render as S1 OR S2 OR S3.
    boolean isFirst = true;
    for (int i = 0; i < signatureList.getLength(); i++) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        result.append("<br><b>OR</b><br>");
      }
      processSignature(xpath, entryNode, signatureList.item(i), result);
    }
    // The short description follows the last signature directly, with no separator.
    String shortDesc = (String)xpath.evaluate("./desc/text()", entryNode, XPathConstants.STRING);
    if (shortDesc != null) {
      result.append(shortDesc);
    }

    // The Parameters heading is always written, and each signature gets its own table, joined by
    // OR in the same order as the signatures above.
    result.append("<h2>Parameters:</h2>");
    isFirst = true;
    for (int i = 0; i < signatureList.getLength(); i++) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        result.append("<br><b>OR</b><br>");
      }
      processParameters(xpath, signatureList.item(i), result);
    }

    // The long description is optional; when present it sits in a table whose empty 20-pixel first
    // cell indents it.
    Node longDesc = (Node)xpath.evaluate("./longdesc", entryNode, XPathConstants.NODE);
    if (longDesc != null) {
      result.append("<h2>Description:</h2>");
      result.append("<table width='100%'><tr><td width='20'></td><td>");
      processAsHtml(longDesc, result);
      result.append("</td></tr></table>");
    }
  }

  /**
   * Return type and name are read from the entry node, not the signature, so every signature of
   * one entry shows the same prefix and differs only in its arguments.
   */
  private static void processSignature(XPath xpath, Node entryNode, Node signNode, StringBuilder result) throws XPathExpressionException {
    NamedNodeMap attrs = entryNode.getAttributes();
    StringBuilder typeAndName = new StringBuilder();
    typeAndName.append("<pre>");
    Node returnType = attrs.getNamedItem("return");
    if (returnType != null) {
      typeAndName.append("[ ").append(returnType.getTextContent()).append(" ] ");
    }
    Node name = attrs.getNamedItem("name");
    if (name != null) {
      typeAndName.append("<b>").append(name.getTextContent()).append("</b>");
    }
    typeAndName.append('(');
    // The indent is the visible length of the prefix once tags such as <pre> and <b> are stripped,
    // so that wrapped arguments line up after '('; for return jQuery and name css, "[ jQuery ]
    // css(" gives 15 spaces.
    String indent = StringUtil.repeat(" ", typeAndName.toString().replaceAll("<[a-z/]*>", "").length());
    result.append(typeAndName);

    // .//argument matches argument elements at any depth below the signature, not only its direct
    // children.
    NodeList argList = (NodeList)xpath.evaluate(".//argument", signNode, XPathConstants.NODESET);
    boolean isFirst = true;
    for (int i = 0; i < argList.getLength(); i++) {
      if (!isFirst) {
        // Arguments after the first start on a new line inside the <pre> block, led by the indent.
        result.append(",\n").append(indent);
      }
      else {
        isFirst = false;
      }
      Node argNode = argList.item(i);
      NamedNodeMap argAttrs = argNode.getAttributes();
      Node argType = argAttrs.getNamedItem("type");
      if (argType != null) {
        result.append("[ ").append(argType.getTextContent()).append(" ] ");
      }
      Node argName = argAttrs.getNamedItem("name");
      if (argName != null) {
        result.append(argName.getTextContent());
      }
    }
    result.append(')');
    result.append("</pre>");
  }

  private static void processParameters(XPath xpath, Node signNode, StringBuilder result) throws XPathExpressionException {
    NodeList argList = (NodeList)xpath.evaluate(".//argument", signNode, XPathConstants.NODESET);
    result.append("<table width='100%'>");
    // A signature without arguments still gets one row, which shows an italic 'none'.
    if (argList.getLength() == 0) {
      addParameter(null, null, null, result);
    }
    for (int i = 0; i < argList.getLength(); i++) {
      Node argNode = argList.item(i);
      NamedNodeMap argAttrs = argNode.getAttributes();

      Node argNameAttr = argAttrs.getNamedItem("name");
      String argName = (argNameAttr == null ? null : argNameAttr.getTextContent());

      Node argTypeAttr = argAttrs.getNamedItem("type");
      String argType = (argTypeAttr == null ? null : argTypeAttr.getTextContent());

      NodeList argDescList = (NodeList)xpath.evaluate(".//desc", argNode, XPathConstants.NODESET);
      // Only the first desc found anywhere below the argument is used.
      String argDesc = (argDescList.getLength() > 0 ? argDescList.item(0).getTextContent() : null);

      addParameter(argName, argType, argDesc, result);
    }
    result.append("</table>");
  }

  /**
   * Writes one four-cell row: an empty 20-pixel spacer, the bold name or an italic 'none', then
   * the type and the description, where a missing type or description leaves its cell empty.
   */
  private static void addParameter(String argName, String argType, String argDesc, StringBuilder result) {
    result.append("<tr>");
    result.append("<td width='20' valign='top'></td>");
    result.append("<td width='20%' valign='top'>");
    result.append(argName == null ? "<i>none</i>" : "<b>" + argName + "</b>");
    result.append("</td>");
    result.append("<td width='20%' valign='top'>");
    result.append(argType == null ? "" : argType);
    result.append("</td>");
    result.append("<td valign='top'>");
    result.append(argDesc == null ? "" : argDesc);
    result.append("</td>");
    result.append("</tr>");
  }

  /**
   * Copies a DOM subtree into result as HTML. The switch tests the parent's node type, not the
   * child's. Under an element parent, text children are escaped for < and >, img children are
   * dropped, and any other child is written as a bare opening tag, its recursively copied content
   * and a closing tag.
   */
  private static void processAsHtml(Node rootNode, StringBuilder result) {
    NodeList children = rootNode.getChildNodes();
    Node child;
    for (int i = 0; i < children.getLength(); i++) {
      child = children.item(i);
      switch (rootNode.getNodeType()) {
        case Node.ELEMENT_NODE:
          String nodeName = child.getNodeName();
          if ("#text".equals(child.getNodeName())) {
            result.append(child.getNodeValue().replace("<", "&lt;").replace(">", "&gt;"));
          }
          else if ("img".equals(nodeName)) {
            // images are skipped
          }
          else {
            // Attributes are not copied, so <a href='x'>y</a> comes out as <a>y</a>.
            result.append('<').append(child.getNodeName()).append('>');
            processAsHtml(child, result);
            result.append("</").append(child.getNodeName()).append('>');
          }
          break;
        case Node.TEXT_NODE:
          result.append(child.getTextContent());
          break;
        case Node.CDATA_SECTION_NODE:
          result.append("<![CDATA[").append(child.getTextContent()).append("]]");
          break;
        default:
          break;
      }
    }
  }
}
