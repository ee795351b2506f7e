// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Small helpers for reading JSON with gson.
 */
public final class JsonUtil {
  private JsonUtil() {
  }

  /**
   * The string value of the reader's next token, or null (the value is skipped) when it is not a string.
   */
  @Nullable
  public static String nextStringOrSkip(@NotNull JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.STRING) {
      return reader.nextString();
    }
    reader.skipValue();
    return null;
  }

  /**
   * The strings of the next array; other elements are skipped, and a value that is not an array gives an empty list.
   */
  @NotNull
  public static List<String> nextStringList(@NotNull JsonReader reader) throws IOException {
    List<String> result = new ArrayList<>();
    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
      reader.skipValue();
      return result;
    }
    reader.beginArray();
    while (reader.hasNext()) {
      String value = nextStringOrSkip(reader);
      if (value != null) {
        result.add(value);
      }
    }
    reader.endArray();
    return result;
  }

  /**
   * The next object as a map: strings, booleans and nulls as such, numbers as Double (whole ones too), nested objects as maps, arrays as lists.
   */
  @NotNull
  public static Map<String, Object> nextMap(@NotNull JsonReader reader) throws IOException {
    Map<String, Object> result = new LinkedHashMap<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      result.put(name, nextValue(reader));
    }
    reader.endObject();
    return result;
  }

  @Nullable
  private static Object nextValue(@NotNull JsonReader reader) throws IOException {
    switch (reader.peek()) {
      case BEGIN_OBJECT:
        return nextMap(reader);
      case BEGIN_ARRAY: {
        List<Object> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
          list.add(nextValue(reader));
        }
        reader.endArray();
        return list;
      }
      case STRING:
        return reader.nextString();
      case NUMBER:
        return reader.nextDouble();
      case BOOLEAN:
        return reader.nextBoolean();
      case NULL:
        reader.nextNull();
        return null;
      default:
        reader.skipValue();
        return null;
    }
  }

  /**
   * Reads the next object and returns the string value of its child, skipping everything else.
   */
  @Nullable
  public static String getChildAsString(@NotNull JsonReader reader, @NotNull String childName) throws IOException {
    return getChildAsString(reader, childName, null);
  }

  @Nullable
  public static String getChildAsString(@NotNull JsonReader reader, @NotNull String childName, @Nullable String defaultValue)
    throws IOException {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return defaultValue;
    }
    String result = defaultValue;
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (childName.equals(name)) {
        String value = nextStringOrSkip(reader);
        if (value != null) {
          result = value;
        }
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return result;
  }

  /**
   * Reads the next object and returns its string children with the given names.
   */
  @NotNull
  public static Map<String, String> getTopLevelStringValues(@NotNull JsonReader reader, @NotNull Set<String> names) throws IOException {
    Map<String, String> result = new HashMap<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (names.contains(name)) {
        String value = nextStringOrSkip(reader);
        if (value != null) {
          result.put(name, value);
        }
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return result;
  }

  @Nullable
  public static String getChildAsString(@NotNull JsonObject object, @NotNull String childName) {
    return getString(object.get(childName));
  }

  /**
   * The string of a primitive string element, or null.
   */
  @Nullable
  public static String getString(@Nullable JsonElement element) {
    if (element instanceof JsonPrimitive && ((JsonPrimitive)element).isString()) {
      return element.getAsString();
    }
    return null;
  }

  public static boolean getChildAsBoolean(@NotNull JsonObject object, @NotNull String childName, boolean defaultValue) {
    Boolean value = getChildAsBooleanObj(object, childName);
    return value != null ? value : defaultValue;
  }

  @Nullable
  public static Boolean getChildAsBooleanObj(@NotNull JsonObject object, @NotNull String childName) {
    JsonElement element = object.get(childName);
    if (element instanceof JsonPrimitive && ((JsonPrimitive)element).isBoolean()) {
      return element.getAsBoolean();
    }
    return null;
  }

  @Nullable
  public static JsonArray getChildAsArray(@NotNull JsonObject object, @NotNull String childName) {
    JsonElement element = object.get(childName);
    return element instanceof JsonArray ? (JsonArray)element : null;
  }

  @Nullable
  public static List<String> getChildAsStringList(@NotNull JsonObject object, @NotNull String childName) {
    JsonElement element = object.get(childName);
    return element == null ? null : getAsStringList(element);
  }

  /**
   * The string elements of an array, or null when the element is not an array.
   */
  @Nullable
  public static List<String> getAsStringList(@NotNull JsonElement element) {
    if (!(element instanceof JsonArray)) {
      return null;
    }
    List<String> result = new ArrayList<>();
    for (JsonElement child : (JsonArray)element) {
      String value = getString(child);
      if (value != null) {
        result.add(value);
      }
    }
    return result;
  }

  /**
   * Parses text that must be a JSON array.
   */
  @NotNull
  public static JsonArray parseJsonArray(@NotNull String content) {
    JsonElement element = JsonParser.parseString(content);
    if (!element.isJsonArray()) {
      throw new IllegalArgumentException("Not a JSON array: " + content);
    }
    return element.getAsJsonArray();
  }
}
