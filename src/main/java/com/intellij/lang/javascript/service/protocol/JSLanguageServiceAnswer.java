package com.intellij.lang.javascript.service.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message a language service writes, one JSON object: an answer to a request (it names the request by its
 * sequence number, "request_seq") or an event of the service ("type": "event").
 */
public class JSLanguageServiceAnswer {
  private static final String REQUEST_SEQ = "request_seq";
  private static final String SEQ = "seq";
  private static final String TYPE = "type";

  @NotNull private final JsonObject myElement;

  public JSLanguageServiceAnswer(@NotNull String text) {
    // Malformed text throws from the parser; valid JSON other than an object throws below.
    JsonElement element = new JsonParser().parse(text);
    if (!element.isJsonObject()) {
      throw new IllegalArgumentException("Not a JSON object: " + text);
    }
    myElement = element.getAsJsonObject();
  }

  public JSLanguageServiceAnswer(@NotNull JsonObject element) {
    myElement = element;
  }

  @NotNull
  public JsonObject getElement() {
    return myElement;
  }

  /**
   * @return the sequence number of the request this message answers
   */
  @Nullable
  public Integer getSeq() {
    // request_seq wins when present. A message without it gives its own seq instead.
    JsonElement seq = myElement.has(REQUEST_SEQ) ? myElement.get(REQUEST_SEQ) : myElement.get(SEQ);
    // A missing number, or one that is not a JSON number, gives null rather than throwing.
    if (seq == null || !seq.isJsonPrimitive() || !seq.getAsJsonPrimitive().isNumber()) {
      return null;
    }
    return seq.getAsInt();
  }

  @Nullable
  public String getType() {
    return getProperty(TYPE);
  }

  /**
   * @return the value of a top-level string property
   */
  @Nullable
  public String getProperty(@NotNull String name) {
    JsonElement value = myElement.get(name);
    // Numbers and booleans come back as their text (true gives "true"); objects, arrays and JSON
    // null give null.
    return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
  }

  @Override
  public String toString() {
    return myElement.toString();
  }
}
