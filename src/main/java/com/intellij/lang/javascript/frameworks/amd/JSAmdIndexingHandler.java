/*
 * Stores RequireJS configuration calls in the stub index, so that their path aliases can be read
 * without parsing the files again. While indexing, a require.config or requirejs.config call whose
 * first argument is an object literal is read into an ordered map from alias to path, with the
 * base URL under the empty key. The map is written as one string into the type string of an
 * implicit element on the call. indexImplicitElement then files that element under
 * JSAmdRequirePathIndex with one fixed key, and deserializeMap turns the string back into the map.
 * shouldCreateStubForCallExpression keeps the stubs that hold this data, and hasSignificantValue
 * keeps the literal id of a define call.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indexes the {@code require.config({baseUrl: ..., paths: {...}})} calls of RequireJS: the call
 * gets an implicit element whose type string holds the path aliases (and the base URL under the
 * empty key), found through {@link JSAmdRequirePathIndex}.
 */
public class JSAmdIndexingHandler extends FrameworkIndexingHandler {
  public static final String ALIASES_NAME = "jsRequirePathAliases";
  public static final String ALIASES_USER_STRING = "arp";
  /**
   * Aliases with empty names are dropped in readConfig, so no alias can collide with the base URL
   * stored under this key.
   */
  static final String BASE_URL_KEY = "";
  /**
   * clean turns both separators into spaces inside keys and values, so a serialized string always
   * splits back into the same entries.
   */
  private static final char ENTRY_SEPARATOR = '\n';
  private static final char VALUE_SEPARATOR = '\t';

  static {
    // This runs once, when the class loads.
    JSImplicitElement.ourUserStringsRegistry.registerUserString(ALIASES_USER_STRING);
  }

  @Override
  public void processCallExpression(JSCallExpression callExpression, @NotNull JSElementIndexingData outData) {
    if (isRequireConfigCall(callExpression)) {
      JSExpression[] arguments = callExpression.getArguments();
      if (arguments.length > 0 && arguments[0] instanceof JSObjectLiteralExpression) {
        Map<String, String> map = readConfig((JSObjectLiteralExpression)arguments[0]);
        // A config with no string baseUrl and no string paths gives an empty map, so no element is
        // added for it.
        if (!map.isEmpty()) {
          outData.addImplicitElement(new JSImplicitElementImpl.Builder(ALIASES_NAME, callExpression)
                                       .setUserString(ALIASES_USER_STRING)
                                       .setTypeString(serializeMap(map))
                                       .forbidAstAccess()
                                       .toImplicitElement());
        }
      }
    }
    // The super call still runs for config calls, so the base class can do its own handling as
    // well.
    super.processCallExpression(callExpression, outData);
  }

  @Override
  public boolean indexImplicitElement(@NotNull JSImplicitElementStructure element, @Nullable IndexSink sink) {
    // The sink may be null, and then nothing is recorded. Every config element goes under the same
    // key, ALIASES_NAME, so readers fetch all of them and tell them apart by file.
    if (sink != null && ALIASES_USER_STRING.equals(element.getUserString()) && ALIASES_NAME.equals(element.getName())) {
      sink.occurrence(JSAmdRequirePathIndex.KEY, ALIASES_NAME);
    }
    return false;
  }

  /**
   * The config calls keep a stub, so that their indexing data is stored.
   */
  @Override
  public boolean shouldCreateStubForCallExpression(ASTNode node) {
    // This compares the raw text of the callee node, without resolving it.
    ASTNode methodExpression = node.getFirstChildNode();
    if (methodExpression == null) return false;
    String text = methodExpression.getText();
    return "require.config".equals(text) || "requirejs.config".equals(text);
  }

  /**
   * The name of a named module, the first argument of {@code define("name", [...], function () {...})}: its stub keeps the
   * value, under which {@link JSAmdModulesIndex} puts the module.
   */
  @Override
  public boolean hasSignificantValue(@NotNull JSLiteralExpression expression) {
    PsiElement parent = expression.getParent();
    return parent instanceof JSArgumentList && parent.getParent() instanceof JSCallExpression &&
           ((JSCallExpression)parent.getParent()).isDefineCall() && ((JSArgumentList)parent).getArguments()[0] == expression;
  }

  private static boolean isRequireConfigCall(@NotNull JSCallExpression call) {
    JSExpression methodExpression = call.getMethodExpression();
    return JSSymbolUtil.isAccurateReferenceExpressionName(methodExpression, "require", "config") ||
           JSSymbolUtil.isAccurateReferenceExpressionName(methodExpression, "requirejs", "config");
  }

  @NotNull
  private static Map<String, String> readConfig(@NotNull JSObjectLiteralExpression config) {
    Map<String, String> result = new LinkedHashMap<>();
    JSProperty baseUrl = config.findProperty("baseUrl");
    // Only a quoted literal counts, so baseUrl: someVar adds no entry.
    String baseUrlValue = baseUrl != null ? getStringValue(baseUrl.getValue()) : null;
    if (baseUrlValue != null) result.put(BASE_URL_KEY, baseUrlValue);
    JSProperty paths = config.findProperty("paths");
    if (paths != null && paths.getValue() instanceof JSObjectLiteralExpression) {
      for (JSProperty path : ((JSObjectLiteralExpression)paths.getValue()).getProperties()) {
        String name = path.getName();
        JSExpression value = path.getValue();
        // A list of paths gives fallbacks; the first one is the path proper.
        if (value instanceof JSArrayLiteralExpression) {
          JSExpression[] expressions = ((JSArrayLiteralExpression)value).getExpressions();
          // An empty array leaves value null, and the alias is skipped.
          value = expressions.length > 0 ? expressions[0] : null;
        }
        String pathValue = getStringValue(value);
        // For example, jquery: ["lib/jquery", "cdn/jquery"] stores jquery mapped to lib/jquery.
        if (!StringUtil.isEmpty(name) && pathValue != null) result.put(name, pathValue);
      }
    }
    return result;
  }

  @Nullable
  private static String getStringValue(@Nullable JSExpression expression) {
    if (!(expression instanceof JSLiteralExpression) || !((JSLiteralExpression)expression).isQuotedLiteral()) return null;
    String value = StringUtil.unquoteString(expression.getText());
    return clean(value);
  }

  @NotNull
  private static String clean(@NotNull String value) {
    return value.replace(ENTRY_SEPARATOR, ' ').replace(VALUE_SEPARATOR, ' ');
  }

  @NotNull
  static String serializeMap(@NotNull Map<String, String> map) {
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      // The separator goes only between entries, so the string never ends with one.
      if (builder.length() > 0) builder.append(ENTRY_SEPARATOR);
      // For example, a base URL "js" and the alias lib mapped to vendor give "\tjs\nlib\tvendor".
      builder.append(clean(entry.getKey())).append(VALUE_SEPARATOR).append(clean(entry.getValue()));
    }
    return builder.toString();
  }

  /**
   * The aliases written by the indexing, alias to path; an empty map for no data.
   */
  @NotNull
  public static Map<String, String> deserializeMap(@Nullable String text) {
    if (StringUtil.isEmpty(text)) return Collections.emptyMap();
    Map<String, String> result = new LinkedHashMap<>();
    // Empty pieces are kept by this split, but they contain no tab and are skipped below.
    for (String entry : StringUtil.split(text, String.valueOf(ENTRY_SEPARATOR), true, false)) {
      // Values never contain a tab, so the first tab ends the key. The entry "\tjs" gives the
      // empty key, which holds the base URL "js".
      int separator = entry.indexOf(VALUE_SEPARATOR);
      if (separator < 0) continue;
      result.put(entry.substring(0, separator), entry.substring(separator + 1));
    }
    return result;
  }
}
