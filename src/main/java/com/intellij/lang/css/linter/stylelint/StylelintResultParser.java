/*
 * Turns Stylelint's JSON stdout into JSLinterError entries. parse streams the text with Gson's
 * JsonReader, expecting a top-level array holding one result object whose "warnings" array lists
 * the problems, and hands each warning to parseItem. A null result means blank or unreadable
 * output, while an empty list means the tool reported nothing.
 */
package com.intellij.lang.css.linter.stylelint;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class StylelintResultParser {
  private static final Logger LOG = Logger.getInstance(StylelintResultParser.class);
  private static final String LINE = "line";
  private static final String COLUMN = "column";
  private static final String TEXT = "text";
  private static final String SEVERITY = "severity";
  private static final String WARNING = "warning";
  private static final String WARNINGS = "warnings";
  private static final String ERROR_MESSAGE = "Stylelint result parsing error";

  @Nullable
  public List<JSLinterError> parse(String stdout) throws Exception {
    // Blank output gives null, which callers can tell apart from an empty list.
    if (StringUtil.isEmptyOrSpaces(stdout)) {
      return null;
    }
    final List<JSLinterError> errorList = new ArrayList<JSLinterError>();
    try (JsonReader jsonReader = new JsonReader(new StringReader(stdout))) {
      jsonReader.beginArray();
      // An empty top-level array is valid output with no results.
      if (jsonReader.peek() == JsonToken.END_ARRAY) {
        jsonReader.endArray();
        return errorList;
      }
      // Only one result object is read, and endArray afterwards requires the array to close right
      // after it.
      jsonReader.beginObject();

      while (jsonReader.hasNext()) {
        String name = jsonReader.nextName();
        if (WARNINGS.equals(name)) {
          jsonReader.beginArray();
          while (jsonReader.hasNext()) {
            errorList.add(parseItem(JsonUtil.nextMap(jsonReader)));
          }
          jsonReader.endArray();
        } else {
          // Every field other than "warnings" is skipped whole, whatever its type.
          jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
      jsonReader.endArray();
    }
    catch (IOException e) {
      return null;
    }
    catch (Exception e) {
      LOG.warn(ERROR_MESSAGE);
      throw new Exception(ERROR_MESSAGE, e);
    }
    return errorList;
  }

  private static JSLinterError parseItem(Map<String, Object> map) {
    // Gson maps JSON numbers to Double, so 12.0 becomes 12. A missing line or column makes the
    // cast fail, and parse rethrows that.
    int line = ((Double) map.get(LINE)).intValue();
    int column = ((Double) map.get(COLUMN)).intValue();
    String text = (String) map.get(TEXT);
    String severity = (String) map.get(SEVERITY);
    // Only the exact severity "warning" maps to WARNING. Any other value, such as "error", passes
    // a null severity.
    HighlightSeverity highlightSeverity = WARNING.equals(severity) ? HighlightSeverity.WARNING : null;
    return new JSLinterError(line, column, text, null, highlightSeverity);
  }
}
