package com.intellij.lang.javascript.documentation;

import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Documentation data of a documented symbol: modifiers, deprecation, default value, the
 * properties, events, "see also" links, examples and simple tags (author, since...) read from its
 * doc comment, and the rendering of the whole documentation as HTML.
 */
class JSDocBuilderSymbolInfo extends JSDocBuilderSimpleInfo {
  private static final String SECTION_START = "<tr><td valign='top' class='section'><p>";

  @Nullable private final PsiElement myElement;
  @Nullable private final PsiElement myContextElement;

  String modifiers;
  String finalAccess;
  boolean deprecated;
  Map<JSQualifiedName, JSDocBuilderParameterInfo> myProperties;

  private String myDefaultValue;
  private String myRawDefaultValue;
  private boolean myDefaultValueIsColor;
  private final List<String> mySeeAlso = new ArrayList<>();
  private final List<String[]> myEvents = new ArrayList<>();
  private final List<String[]> mySimpleTags = new ArrayList<>();
  private final List<JSExampleDocBuilderInfo> myExamples = new ArrayList<>();

  /**
   * @param namespaceFromQualifiedName take the namespace shown before the name from the qualified
   *                                   name of the element ("a.b" for "a.b.c"); callers that know a
   *                                   better namespace pass false and set it themselves
   */
  JSDocBuilderSymbolInfo(@Nullable PsiElement element, @Nullable PsiElement contextElement, boolean namespaceFromQualifiedName) {
    myElement = element;
    myContextElement = contextElement;
    if (namespaceFromQualifiedName && element instanceof JSPsiElementBase) {
      String name = ((JSPsiElementBase)element).getName();
      String qualifiedName = ((JSPsiElementBase)element).getQualifiedName();
      // A namespace is taken only when the qualified name ends with "." plus the name: "a.b.c"
      // with name "c" gives "a.b".
      if (name != null && qualifiedName != null && qualifiedName.endsWith("." + name)) {
        namespace = qualifiedName.substring(0, qualifiedName.length() - name.length() - 1);
      }
    }
  }

  /**
   * Starts a preformatted block at the current end of the description.
   */
  @NotNull
  JSPreDocBuilderInfo startPre() {
    JSPreDocBuilderInfo info = new JSPreDocBuilderInfo();
    // The block sits where the description ends now, so text added afterwards follows it.
    addBlock(info);
    return info;
  }

  /**
   * Starts an example; its code is collected by the returned info.
   */
  @NotNull
  JSExampleDocBuilderInfo startExample(@Nullable String tagLineContent, @Nullable PsiElement context) {
    JSExampleDocBuilderInfo info = new JSExampleDocBuilderInfo(tagLineContent, context);
    // Examples stay out of the description and are shown in their own section. An empty one is
    // kept here but skipped when rendered.
    myExamples.add(info);
    return info;
  }

  /**
   * @param content the value as shown (a colour without its "0x" prefix)
   * @param color   whether the value is a colour
   * @param raw     the value as written in the comment
   */
  void setDefaultValue(@Nullable String content, boolean color, @Nullable String raw) {
    myDefaultValue = content;
    myDefaultValueIsColor = color;
    myRawDefaultValue = raw;
  }

  void addSeeAlsoText(@Nullable String text) {
    // Blank entries are dropped and the rest are trimmed.
    if (!StringUtil.isEmptyOrSpaces(text)) mySeeAlso.add(text.trim());
  }

  void addEventTag(@Nullable String name, @Nullable String description) {
    // An event is kept when either its name or its description is given. A missing part becomes
    // "".
    if (StringUtil.isEmptyOrSpaces(name) && StringUtil.isEmptyOrSpaces(description)) return;
    myEvents.add(new String[]{StringUtil.notNullize(name).trim(), StringUtil.notNullize(description).trim()});
  }

  void addSimpleTag(@NotNull String title, @Nullable String text) {
    mySimpleTags.add(new String[]{title, StringUtil.notNullize(text).trim()});
  }

  /**
   * Fills in what this symbol lacks (description, type) from the documentation of the symbol it
   * overrides or inherits from.
   */
  void mergeDescriptionWith(@NotNull JSDocBuilderSymbolInfo superInfo) {
    // The inherited description is taken whole, and only when there is none of its own. Own and
    // inherited text are never mixed.
    if (!hasDescription()) {
      mergeRawDescriptionAndPlaceHolders(superInfo);
    }
    // Type and fired-events flag are taken together, so they always describe the same type.
    if (type == null) {
      type = superInfo.type;
      hasFiredEvents = superInfo.hasFiredEvents;
    }
    // Deprecation is inherited but never cleared by a super symbol.
    if (!deprecated && superInfo.deprecated) {
      deprecated = true;
    }
  }

  /**
   * Appends the whole documentation: the definition, the description and a table of sections.
   */
  void appendDoc(@NotNull StringBuilder result, @Nullable JSDocumentationProvider provider) {
    appendDefinitionDoc(result);

    String description = getFinalDescription();
    // The deprecation note is shown even without a description.
    if (deprecated || !description.isEmpty()) {
      result.append("<div class='content'>");
      if (deprecated) {
        result.append("<b>Deprecated.</b>");
        if (!description.isEmpty()) result.append(' ');
      }
      addDescription(description, result);
      result.append("</div>");
    }

    result.append("<table class='sections'>");
    appendBodyDoc(result);
    if (myDefaultValue != null) {
      result.append(buildCurrentOrDefaultValue(myDefaultValue, myDefaultValueIsColor, true, myRawDefaultValue, true));
    }
    appendEvents(result);
    appendExamples(result);
    appendSeeAlso(result, provider);
    // Simple tags come last, in the order they were added.
    for (String[] tag : mySimpleTags) {
      startNamedSection(tag[0], result);
      result.append("<td valign='top'>").append(tag[1]).append("</td>");
    }
    result.append("</table>");
  }

  /**
   * The definition part: modifiers, then the name with its namespace and its type.
   */
  protected void appendDefinitionDoc(@NotNull StringBuilder builder) {
    String name = getName();
    // Without a name there is no definition part at all.
    if (name == null) return;
    builder.append("<div class='definition'><pre>");
    StringBuilder options = new StringBuilder();
    addVisibilityAndAccess(this, options);
    if (options.length() > 0) {
      builder.append(options).append("<br>");
    }
    String qName = !StringUtil.isEmpty(namespace) ? namespace + "." + name : name;
    // Highlighting needs both the element and a type. Otherwise the plain name is escaped.
    if (myElement != null && hasType()) {
      builder.append(JSHtmlHighlightingUtil.getElementHtmlHighlighting(myElement, qName, type));
    }
    else {
      builder.append(StringUtil.escapeXmlEntities(qName));
    }
    builder.append("</pre></div>");
  }

  /**
   * The sections of the symbol itself; a function adds its parameters, return value and so on.
   */
  protected void appendBodyDoc(@NotNull StringBuilder result) {
    if (myProperties == null || myProperties.isEmpty()) return;
    startNamedSection("Properties:", result);
    result.append("<td valign='top'>");
    for (Map.Entry<JSQualifiedName, JSDocBuilderParameterInfo> entry : myProperties.entrySet()) {
      result.append("<p>");
      entry.getValue().appendOptionDescription(entry.getKey().getName(), result);
    }
    result.append("</td>");
  }

  @Nullable
  private String getName() {
    if (myElement instanceof JSPsiElementBase) return JSDocumentationBuilder.getNameForDocumentation((JSPsiElementBase)myElement);
    if (myElement instanceof PsiNamedElement) return ((PsiNamedElement)myElement).getName();
    return null;
  }

  private void appendEvents(@NotNull StringBuilder result) {
    if (myEvents.isEmpty()) return;
    startNamedSection("Events:", result);
    result.append("<td valign='top'>");
    for (String[] event : myEvents) {
      result.append("<p>");
      // A named event links to "event:" plus its name. An unnamed one shows only its description.
      if (!event[0].isEmpty()) {
        StringBuilder link = new StringBuilder();
        DocumentationManager.createHyperlink(link, "event:" + event[0], event[0], false);
        appendSingleNamedDescriptionSection(link.toString(), event[1], result);
      }
      else {
        result.append(event[1]);
      }
    }
    result.append("</td>");
  }

  private void appendExamples(@NotNull StringBuilder result) {
    List<JSExampleDocBuilderInfo> examples = new ArrayList<>();
    for (JSExampleDocBuilderInfo example : myExamples) {
      if (example.hasDescription()) examples.add(example);
    }
    if (examples.isEmpty()) return;
    // Singular or plural by the number of non-empty examples only.
    startNamedSection(examples.size() == 1 ? "Example:" : "Examples:", result);
    result.append("<td valign='top'>");
    for (JSExampleDocBuilderInfo example : examples) {
      if (example.getCaption() != null) result.append("<p>").append(example.getCaption());
      result.append(example.getFinalDescription());
    }
    result.append("</td>");
  }

  /**
   * "See also" entries: a URL or a name of a symbol becomes a link, other text is shown as it is.
   */
  private void appendSeeAlso(@NotNull StringBuilder result, @Nullable JSDocumentationProvider provider) {
    if (mySeeAlso.isEmpty()) return;
    startNamedSection("See also:", result);
    result.append("<td valign='top'>");
    boolean first = true;
    for (String text : mySeeAlso) {
      if (!first) result.append(",<br>");
      first = false;
      // The text splits at its first space: "Foo#bar the bar method" gives target "Foo#bar" and
      // label "the bar method". Entries are trimmed when added, so there is never a leading space.
      int space = text.indexOf(' ');
      String target = space > 0 ? text.substring(0, space) : text;
      String label = space > 0 ? text.substring(space + 1).trim() : target;
      if (target.startsWith("http://") || target.startsWith("https://")) {
        result.append("<a href=\"").append(target).append("\">").append(label).append("</a>");
      }
      else if (text.indexOf('<') < 0 && isLinkTarget(target)) {
        // The provider resolves the target relative to the context element when there is one, else
        // the symbol itself.
        String link = provider != null ? provider.getSeeAlsoLinkResolved(myContextElement != null ? myContextElement : myElement, target)
                                       : target;
        DocumentationManager.createHyperlink(result, link, label, space > 0);
      }
      else {
        result.append(text);
      }
    }
    result.append("</td>");
  }

  private static boolean isLinkTarget(@NotNull String text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Identifier characters plus '.', '#', ':' and '~' may form a link target.
      if (!Character.isJavaIdentifierPart(c) && c != '.' && c != '#' && c != ':' && c != '~') return false;
    }
    // An empty target is never a link.
    return !text.isEmpty();
  }

  /**
   * The modifiers (access, static) and the final mark of a symbol, in italics.
   */
  static void addVisibilityAndAccess(@NotNull JSDocBuilderSimpleInfo info, @NotNull StringBuilder builder) {
    // Only symbol infos carry modifiers and a final mark.
    if (!(info instanceof JSDocBuilderSymbolInfo)) return;
    JSDocBuilderSymbolInfo symbolInfo = (JSDocBuilderSymbolInfo)info;
    StringBuilder options = new StringBuilder();
    if (!StringUtil.isEmpty(symbolInfo.modifiers)) options.append(symbolInfo.modifiers);
    if (!StringUtil.isEmpty(symbolInfo.finalAccess)) {
      // For example "static" and "final" give "static, final".
      if (options.length() > 0) options.append(", ");
      options.append(symbolInfo.finalAccess);
    }
    if (options.length() > 0) {
      builder.append("<i>").append(options).append("</i>");
    }
  }

  /**
   * Starts a row of the sections table with its title cell; the caller adds the content cell.
   */
  protected static void startNamedSection(@NotNull String name, @NotNull StringBuilder builder) {
    // This opens the row and closes only the title cell.
    builder.append(SECTION_START).append(name).append("</td>");
  }

  /**
   * A named item of a section: its name in code font, then its description after a dash.
   */
  protected static void appendSingleNamedDescriptionSection(@Nullable String name, @NotNull String description, @NotNull StringBuilder builder) {
    builder.append("<code>").append(StringUtil.notNullize(name)).append("</code>");
    if (!description.isEmpty()) {
      // The dash appears only when there is a description.
      builder.append(" &ndash; ").append(description);
    }
  }

  protected static void addDescription(@NotNull String description, @NotNull StringBuilder builder) {
    builder.append(description);
  }

  /**
   * A value of the symbol as HTML: "Default value:" or "Value:" then the value in code font, with
   * a swatch of the colour for a colour value.
   *
   * @param value    the value to show (a colour as hex digits)
   * @param color    whether the value is a colour
   * @param isDefault whether the value is a default value rather than the current value
   * @param rawValue the value as written, shown instead of value when given
   * @param asSection a row of the sections table rather than a paragraph
   */
  @NotNull
  protected static String buildCurrentOrDefaultValue(@NotNull String value, boolean color, boolean isDefault, @Nullable String rawValue,
                                                     boolean asSection) {
    StringBuilder builder = new StringBuilder();
    String title = isDefault ? "Default value:" : "Value:";
    if (asSection) {
      startNamedSection(title, builder);
      builder.append("<td valign='top'>");
    }
    else {
      builder.append("<p>").append(title).append(' ');
    }
    // The value is used as hex after '#': "FF0000" gives a swatch with background #FF0000.
    if (color) {
      builder.append("<span style='background-color:#").append(StringUtil.escapeXmlEntities(value.trim()))
        .append(";'>&nbsp;&nbsp;&nbsp;&nbsp;</span>&nbsp;");
    }
    // The value as written is preferred: "0xFF0000" is shown, while the swatch uses "FF0000".
    builder.append("<code>").append(StringUtil.escapeXmlEntities(rawValue != null ? rawValue.trim() : value.trim())).append("</code>");
    if (asSection) {
      builder.append("</td>");
    }
    return builder.toString();
  }
}
