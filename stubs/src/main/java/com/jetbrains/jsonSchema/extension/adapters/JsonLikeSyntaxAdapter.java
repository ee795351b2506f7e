// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.extension.adapters;

/**
 * Edits a JSON-like PSI tree in the syntax of its language.
 */
public interface JsonLikeSyntaxAdapter {
}
