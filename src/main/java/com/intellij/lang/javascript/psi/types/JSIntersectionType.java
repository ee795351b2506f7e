/*
 * Marker interface for intersection types, adding nothing to JSUnionOrIntersectionType.
 */
package com.intellij.lang.javascript.psi.types;

public interface JSIntersectionType extends JSUnionOrIntersectionType {

}
