/*
 * Pulls gulp task names out of command output that may hold one JSON object among other text.
 * parseTaskList bounds the search with the last '}' and tries each '{' before it as the start of a
 * candidate, from left to right. The first candidate that reads as an object wins. Only entries of
 * its "nodes" array that have type "task" and a label are kept, each paired with an empty
 * dependency list. If no candidate parses, the error from the first failed candidate is thrown.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.openapi.util.Pair;
import com.intellij.util.text.CharArrayCharSequence;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.util.text.CharSequenceReader;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpJsonTaskListParser implements GulpTaskListParser {
  public static final GulpJsonTaskListParser INSTANCE = new GulpJsonTaskListParser();
  private static final String NO_JSON_MESSAGE = "No JSON found";

  @NotNull
  @Override
  public List<Pair<String, List<String>>> parseTaskList(@NotNull String text) throws GulpTaskListParseException{
    @SuppressWarnings("ConstantConditions") char[] buffer = text.toCharArray();
    // Every candidate ends at the last '}', so text with no '}' cannot hold an object.
    int endInd = CharArrayUtil.lastIndexOf(buffer, '}', 0, buffer.length);
    if (endInd < 0) {
      throw new GulpTaskListParseException(NO_JSON_MESSAGE);
    }
    GulpTaskListParseException firstException = null;
    // For output such as Using gulpfile followed by {"nodes":[]}, this finds the brace that opens
    // the object, and the slice below runs through the closing brace inclusive.
    int startInd = CharArrayUtil.indexOf(buffer, '{', 0, endInd);
    while (startInd >= 0 && startInd < endInd) {
      try {
        List<Pair<String, List<String>>> list = doParse(new CharArrayCharSequence(buffer, startInd, endInd + 1));
        if (list != null) {
          return list;
        }
      }
      catch (GulpTaskListParseException e) {
        // Only the error from the earliest, widest candidate is kept for reporting, and later
        // failures are ignored.
        if (firstException == null) {
          firstException = e;
        }
      }
      // Moving to the next '{' lets an inner object be tried when the text around it does not
      // parse.
      startInd = CharArrayUtil.indexOf(buffer, '{', startInd + 1, endInd);
    }
    if (firstException != null) {
      throw firstException;
    }
    throw new GulpTaskListParseException(NO_JSON_MESSAGE);
  }

  private static List<Pair<String, List<String>>> doParse(@NotNull CharSequence jsonString) throws GulpTaskListParseException {
    JsonReader jsonReader = null;
    try {
      jsonReader = new JsonReader(new CharSequenceReader(jsonString));
      return doParse(jsonReader);
    }
    catch (IOException e) {
      // Gson reports malformed JSON as an IOException subclass, so syntax errors are wrapped here.
      throw new GulpTaskListParseException("Failed to parse JSON", e);
    }
    finally {
      // An error while closing is swallowed so it cannot replace the parsed result or the real
      // parse error.
      if (jsonReader != null) {
        try {
          jsonReader.close();
        }
        catch (IOException ignored) {
        }
      }
    }
  }

  @NotNull
  private static List<Pair<String, List<String>>> doParse(JsonReader reader) throws IOException {
    reader.beginObject();
    List<Pair<String, List<String>>> result = new ArrayList<Pair<String, List<String>>>();
    while (reader.hasNext()) {
      String nextName = reader.nextName();
      if ("nodes".equals(nextName)) {
        // If "nodes" is absent the result stays empty, and if it repeats, the last array wins.
        result = readNodes(reader);
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return result;
  }

  @NotNull
  private static List<Pair<String, List<String>>> readNodes(@NotNull JsonReader reader) throws IOException {
    reader.beginArray();
    List<Pair<String, List<String>>> result = new ArrayList<Pair<String, List<String>>>();
    while (reader.hasNext()) {
      JsonToken tokenType = reader.peek();
      if (tokenType == JsonToken.BEGIN_OBJECT) {
        Pair<String, List<String>> pair = readTask(reader);
        if (pair != null) {
          result.add(pair);
        }
      }
      else {
        reader.skipValue();
      }
    }
    reader.endArray();
    return result;
  }

  @Nullable
  private static Pair<String, List<String>> readTask(@NotNull JsonReader reader) throws IOException {
    JsonToken tokenType = reader.peek();
    if (tokenType != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return null;
    }
    String taskName = null;
    String type = null;
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("label".equals(name)) {
        taskName = JsonUtil.nextStringOrSkip(reader);
      }
      else if ("type".equals(name)) {
        type = JsonUtil.nextStringOrSkip(reader);
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();

    // Entries of any other type, or with no label, are dropped, and this format carries no
    // dependencies.
    if (!"task".equals(type) || taskName == null) {
      return null;
    }
    return Pair.create(taskName, Collections.<String>emptyList());
  }
}
