/*
 * Renders documentation for one parameter, or for one config option nested inside a parameter, as
 * HTML. It can render either as a standalone definition block or inline within a signature.
 * appendDoc writes a preformatted header with the name and type, then the description.
 * getDescriptionMergedWithConfigOptions may add a table built from optionsMap. Each entry in that
 * table renders itself through appendOptionDescription, which reuses the signature renderer
 * without placeholders.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSDocBuilderParameterInfo extends JSDocBuilderSimpleInfo {
  boolean optional;
  boolean rest;
  String initialValue;
  String defaultValue;
  PsiElement context;

  @Nullable String docName;

  /**
   * Nested option infos keyed by option name, shown as the "Config options" table; when null, the
   * description is returned unchanged.
   */
  Map<String, JSDocBuilderParameterInfo> optionsMap;

  /**
   * Keeps the element that getTypeString is given when the type text is produced; the optional and
   * rest flags stay false.
   */
  JSDocBuilderParameterInfo(@Nullable PsiElement context) {
    this.context = context;
  }

  /**
   * A null decorator yields no type and clears both flags; context stays null here.
   */
  JSDocBuilderParameterInfo(@Nullable JSParameterTypeDecorator parameterType) {
    type = parameterType != null ? parameterType.getSimpleType() : null;
    optional = parameterType != null && parameterType.isOptional();
    rest = parameterType != null && parameterType.isRest();
  }

  boolean hasSomeInfo() {
    return hasDescription() || optional || rest || hasType();
  }

  public void appendDoc(final String actualName, @NotNull final JSDocBuilderSymbolInfo symbolInfo, @NotNull final StringBuilder result) {
    result.append("<div class='definition'><pre>");
    final StringBuilder options = new StringBuilder();
    JSDocBuilderSymbolInfo.addVisibilityAndAccess(this, options);
    // The visibility and access line is written only when non-empty, followed by a line break
    // before the name.
    if (options.length() > 0) result.append(options).append("<br>");

    if (!StringUtil.isEmpty(symbolInfo.namespace)) result.append(symbolInfo.namespace).append('.');
    result.append(actualName);

    if (hasType()) {
      result.append(": ");
      result.append(getTypeString(context));
    }
    result.append("</pre></div>");
    // Remembers where the content block starts so that an empty block can be cut off again below.
    int contentStart = result.length();
    result.append("<div class='content'>");
    result.append(getDescriptionMergedWithConfigOptions());
    // drop the content block again if nothing was written into it
    if (result.length() == contentStart + "<div class='content'>".length()) {
      result.setLength(contentStart);
    } else {
      result.append("</div>");
    }
  }

  public String getDescriptionMergedWithConfigOptions() {
    if (optionsMap != null) {
      StringBuilder optionsBuilder = new StringBuilder();
      optionsBuilder.append("<table class='sections'>");
      optionsBuilder.append("<tr><td valign='top' class='section'><p>");
      optionsBuilder.append("Config options").append(":");
      optionsBuilder.append("</td><td valign='top'>");
      for (Map.Entry<String, JSDocBuilderParameterInfo> field : optionsMap.entrySet()) {
        optionsBuilder.append("<p>");
        field.getValue().appendOptionDescription(field.getKey(), optionsBuilder);
      }
      optionsBuilder.append("</table>");

      String description = getFinalDescription();
      // config options go before the "See also" section if there is one
      final int sectionIndex =
        description.indexOf("<tr><td valign='top' class='section'><p>See also:</td><td valign='top'>");
      if (sectionIndex != -1) {
        // Inserting at the row's start places the options table just before the "See also" row
        // inside the same description.
        return new StringBuilder(description).insert(sectionIndex, optionsBuilder).toString();
      } else {
        return description + optionsBuilder.toString();
      }
    }
    return getFinalDescription();
  }

  @NotNull
  public List<JSHtmlHighlightingUtil.TextPlaceholder> appendParameterInfoInSignature(@NotNull String actualName,
                                                                                     @NotNull StringBuilder result,
                                                                                     boolean withHolders) {
    if (rest) result.append("...");

    // Without holders, the shared empty list is returned, so nothing must be added to it on that
    // path.
    List<JSHtmlHighlightingUtil.TextPlaceholder> holders = withHolders ? new ArrayList<>() : ContainerUtil.emptyList();

    String qName = !StringUtil.isEmpty(namespace) ? namespace + "." + actualName : actualName;
    // A namespace makes the name contain a dot, so with holders on it is always swapped for a
    // placeholder, e.g. "opts.x" becomes "$$Name$$" plus this object's hash code.
    if (withHolders && !StringUtil.isJavaIdentifier(qName)) {
      JSHtmlHighlightingUtil.TextPlaceholder holder = JSHtmlHighlightingUtil.createSimpleHolder(qName, "$$Name$$" + hashCode());
      holders.add(holder);
      result.append(holder.getHolderText());
    }
    else {
      result.append(qName);
    }
    if (optional) {
      result.append("?");
    }
    if (hasType()) {
      result.append(": ");
      if (withHolders) {
        JSHtmlHighlightingUtil.TextPlaceholder placeholder = JSHtmlHighlightingUtil.getTypeTextPlaceholder(
          type, hasFiredEvents, "$$Type$$" + hashCode());
        holders.add(placeholder);
        result.append(placeholder.getHolderText());
      }
      else {
        result.append(getTypeString(context));
      }
      // A rest parameter whose type is not array-like gets an array suffix, e.g. "...args: string"
      // becomes "...args: string[]".
      if (rest && !JSTypeUtils.isArrayLikeType(type)) {
        result.append("[]");
      }
    }
    // The initial value is appended as given, after the name and any type.
    if (initialValue != null) {
      result.append(" = ").append(initialValue);
    }
    return holders;
  }


  public void appendOptionDescription(@NotNull String name, @NotNull StringBuilder builder) {
    // Holders are off, so the names and types are written as plain text and the returned empty
    // list is ignored.
    appendParameterInfoInSignature(name, builder, false);
    builder.append(" &ndash; ");
    builder.append(getFinalDescription());
  }

}
