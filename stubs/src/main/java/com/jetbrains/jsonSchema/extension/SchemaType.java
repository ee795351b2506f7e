// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.extension;

public enum SchemaType {
  schema, userSchema, embeddedSchema, remoteSchema
}
