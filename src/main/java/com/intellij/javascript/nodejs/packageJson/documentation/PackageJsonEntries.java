/*
 * Loads a bundled XML resource describing package.json keys once, on first lookup, and answers
 * lookups by key name. The nested holder class triggers parseFromXml the first time
 * findEntryByName runs. parseFromXml reads the resource as UTF-8 text and parses it into a DOM.
 * fromDocument then walks the entries/entry elements, producing one entry per element plus one
 * copy per alias that shares its descriptions. The constructor indexes every entry by name. Any
 * failure while loading, parsing or indexing is logged and leaves an empty index, so every lookup
 * returns null.
 */
package com.intellij.javascript.nodejs.packageJson.documentation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PackageJsonEntries {

  private static final Logger LOG = Logger.getInstance(PackageJsonEntries.class);

  /**
   * The JVM initializes this class, and so parses the XML, only when INSTANCE is first read, and
   * does so exactly once even under concurrent access.
   */
  private static class Holder {
    private static final PackageJsonEntries INSTANCE = parseFromXml();
  }

  /**
   * Entries in the order fromDocument produced them, each alias copy directly after its main
   * entry.
   */
  private final ImmutableList<PackageJsonEntry> myEntries;
  private final ImmutableMap<String, PackageJsonEntry> myEntryByNameMap;

  private PackageJsonEntries(@NotNull List<PackageJsonEntry> entries) {
    myEntries = ImmutableList.copyOf(entries);

    Map<String, PackageJsonEntry> entryByNameMap = Maps.newHashMapWithExpectedSize(entries.size());
    for (PackageJsonEntry entry : entries) {
      // put returns the previous mapping, so any repeated name aborts construction, including an
      // alias equal to another entry's name.
      PackageJsonEntry oldEntry = entryByNameMap.put(entry.getName(), entry);
      if (oldEntry != null) {
        throw new RuntimeException("Duplicated package.json entry: " + entry.getName());
      }
    }
    myEntryByNameMap = ImmutableMap.copyOf(entryByNameMap);
  }

  @Nullable
  public static PackageJsonEntry findEntryByName(@NotNull String name) {
    // Null both for unknown names and for every name when parsing failed.
    return Holder.INSTANCE.myEntryByNameMap.get(name);
  }

  @NotNull
  private static PackageJsonEntries parseFromXml() {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
      // These features stop the parser from resolving external entities or fetching an external
      // DTD while parsing the resource.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      String content = loadText();
      InputSource source = new InputSource(new StringReader(content));
      Document document = db.parse(source);
      return fromDocument(document);
    }
    catch (Exception e) {
      LOG.error("Can't parse package.json documentation :(", e);
      return new PackageJsonEntries(Collections.emptyList());
    }
  }

  @NotNull
  private static String loadText() throws IOException {
    // The resource name is resolved relative to this class's package; a missing resource gives
    // null, and the reader constructor then throws, which parseFromXml catches.
    InputStream in = PackageJsonEntries.class.getResourceAsStream("package-json-documentation.xml");
    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
    return FileUtil.loadTextAndClose(reader);
  }

  @NotNull
  private static PackageJsonEntries fromDocument(@NotNull Document document) {
    List<PackageJsonEntry> entries = new ArrayList<>();
    // The document must have exactly one direct child named entries; only direct children are ever
    // examined.
    Element entriesElement = getTheOnlyChildElementWithTagName(document, "entries");
    List<Element> entryChildren = getChildElementsByTagName(entriesElement, "entry");
    for (Element entryElement : entryChildren) {
      PackageJsonEntry entry = createEntry(entryElement);
      List<String> aliases = createAliases(entryElement);

      entries.add(entry);
      for (String alias : aliases) {
        // Each alias becomes a full entry with the same texts, e.g. entry "x" with aliases "a" and
        // "b" yields three entries.
        entries.add(new PackageJsonEntry(alias, entry.getShortDescription(), entry.getHtmlFullDescription()));
      }
    }
    return new PackageJsonEntries(entries);
  }

  @NotNull
  private static Element getTheOnlyChildElementWithTagName(@NotNull Node parentNode, @NotNull String childTagName) {
    List<Element> children = getChildElementsByTagName(parentNode, childTagName);
    // Both zero matches and several matches are rejected.
    if (children.size() != 1) {
      throw new RuntimeException("The only child is expected, but found: " + children.size());
    }
    return children.get(0);
  }

  @NotNull
  private static List<Element> getChildElementsByTagName(@NotNull Node parentNode, @NotNull String childTagName) {
    List<Element> children = new ArrayList<>();
    NodeList nodeList = parentNode.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      // Text, comment and other non-element nodes fail the cast and are skipped; unlike
      // Element.getElementsByTagName, descendants below the first level are not searched.
      Element childElement = ObjectUtils.tryCast(nodeList.item(i), Element.class);
      if (childElement != null && childTagName.equals(childElement.getTagName())) {
        children.add(childElement);
      }
    }
    return children;
  }

  @NotNull
  private static PackageJsonEntry createEntry(@NotNull Element entryElement) {
    String name = getMandatoryAttribute(entryElement, "name");

    Element shortDescriptionElement = getTheOnlyChildElementWithTagName(entryElement, "short-description");
    // getTextContent concatenates all descendant text, so any markup nested as XML elements is
    // flattened to its text.
    String shortDescription = shortDescriptionElement.getTextContent();

    Element fullDescriptionElement = getTheOnlyChildElementWithTagName(entryElement, "full-description");
    String fullHtmlDescription = fullDescriptionElement.getTextContent();
    // Text not starting exactly with "<html>" is wrapped, e.g. "Package name" becomes
    // "<html><body>Package name</body></html>"; leading whitespace also causes wrapping.
    if (!fullHtmlDescription.startsWith("<html>")) {
      fullHtmlDescription = "<html><body>" + fullHtmlDescription + "</body></html>";
    }

    return new PackageJsonEntry(name, shortDescription, fullHtmlDescription);
  }

  @NotNull
  private static List<String> createAliases(@NotNull Element entryElement) {
    // Several aliases elements are allowed; their alias children are collected in document order.
    List<Element> aliasesElementList = getChildElementsByTagName(entryElement, "aliases");
    if (aliasesElementList.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> aliases = new ArrayList<>();
    for (Element aliasesElement : aliasesElementList) {
      List<Element> aliasElementList = getChildElementsByTagName(aliasesElement, "alias");
      for (Element aliasElement : aliasElementList) {
        aliases.add(aliasElement.getTextContent());
      }
    }
    return aliases;
  }

  @NotNull
  private static String getMandatoryAttribute(@NotNull Element element, @NotNull String attrName) {
    String value = element.getAttribute(attrName);
    // getAttribute returns an empty string for an absent attribute, so absent and empty values are
    // rejected alike.
    if (StringUtil.isEmpty(value)) {
      throw new RuntimeException("No '" + attrName + "' attribute!");
    }
    return value;
  }
}
