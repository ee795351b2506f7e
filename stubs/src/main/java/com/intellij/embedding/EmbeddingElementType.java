// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.embedding;

/**
 * Marks the element types of code embedded in another language's file.
 */
public interface EmbeddingElementType {
}
