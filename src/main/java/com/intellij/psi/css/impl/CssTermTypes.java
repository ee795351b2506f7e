/*
 * Shared term kinds returned by CssTermImpl. Each constant is a single instance, and getNumberType
 * compares kinds with ==, so code that checks a term kind should use these constants rather than a
 * new CssTermType with the same name.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.css.CssTermType;

/**
 * The kinds of terms a value is made of.
 */
public interface CssTermTypes {
  CssTermType IDENT = new CssTermType("IDENT");
  CssTermType NUMBER = new CssTermType("NUMBER");
  CssTermType INTEGER = new CssTermType("INTEGER");
  CssTermType NEGATIVE_NUMBER = new CssTermType("NEGATIVE_NUMBER");
  /**
   * Used for a number whose unit getTypeBySuffix does not recognize, whether the number is
   * positive or negative.
   */
  CssTermType NUMBER_WITH_UNKNOWN_UNIT = new CssTermType("NUMBER_WITH_UNKNOWN_UNIT");
  CssTermType LENGTH = new CssTermType("LENGTH");
  /**
   * Only lengths and percentages have negative variants; other negative quantities keep their
   * positive kind.
   */
  CssTermType NEGATIVE_LENGTH = new CssTermType("NEGATIVE_LENGTH");
  CssTermType PERCENTAGE = new CssTermType("PERCENTAGE");
  CssTermType NEGATIVE_PERCENTAGE = new CssTermType("NEGATIVE_PERCENTAGE");
  CssTermType ANGLE = new CssTermType("ANGLE");
  CssTermType TIME = new CssTermType("TIME");
  CssTermType FREQUENCY = new CssTermType("FREQUENCY");
  CssTermType RESOLUTION = new CssTermType("RESOLUTION");
  CssTermType COLOR = new CssTermType("COLOR");
  CssTermType STRING = new CssTermType("STRING");
  CssTermType URI = new CssTermType("URI");
  CssTermType COUNTER = new CssTermType("COUNTER");
  CssTermType RECT = new CssTermType("RECT");
  CssTermType TOGGLE = new CssTermType("TOGGLE");
  CssTermType VAR = new CssTermType("VAR");
  CssTermType UNICODE_RANGE = new CssTermType("UNICODE_RANGE");
  CssTermType EXPRESSION = new CssTermType("EXPRESSION");
}
