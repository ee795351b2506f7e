// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.impl;

import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * A schema, or a part of one.
 */
public class JsonSchemaObject {
  /**
   * Never set here, so both getters give null; the host fills them from the parsed schema.
   */
  private JsonSchemaType myType;
  private Set<JsonSchemaType> myTypeVariants;

  @Nullable
  public JsonSchemaType getType() {
    return myType;
  }

  @Nullable
  public Set<JsonSchemaType> getTypeVariants() {
    return myTypeVariants;
  }
}
