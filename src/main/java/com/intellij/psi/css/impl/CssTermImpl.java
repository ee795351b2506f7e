/*
 * Works out the kind of one value term from the first child node that settles it: a number with or
 * without a unit, an identifier or hash that may be a color, a string, a URI, a unicode range, an
 * expression or a function. Units map to kinds through getTypeBySuffix, and a leading minus turns
 * plain numbers, lengths and percentages into their negative kinds. Functions that are not listed
 * keep the type they report themselves.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.impl.util.CssPsiColorUtil;
import com.intellij.psi.css.impl.util.table.CssPropertyUtil;
import com.intellij.psi.tree.IElementType;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * One term of a value; its type follows from what it holds.
 */
public class CssTermImpl extends CssElementImpl implements CssTerm {
  /**
   * Units are compared in lower case, so these lists hold lower-case names only; 'fr' counts as a
   * length here.
   */
  @NonNls private static final List<String> LENGTH_UNITS = Arrays.asList(
    "px", "em", "ex", "ch", "rem", "vw", "vh", "vmin", "vmax", "cm", "mm", "q", "in", "pt", "pc", "fr");
  @NonNls private static final List<String> ANGLE_UNITS = Arrays.asList("deg", "grad", "rad", "turn");
  @NonNls private static final List<String> TIME_UNITS = Arrays.asList("s", "ms");
  @NonNls private static final List<String> FREQUENCY_UNITS = Arrays.asList("hz", "khz");
  /**
   * 'x' counts as a resolution unit, so '2x' is RESOLUTION.
   */
  @NonNls private static final List<String> RESOLUTION_UNITS = Arrays.asList("dpi", "dpcm", "dppx", "x");

  CssTermImpl() {
    super(CssElementTypes.CSS_TERM);
  }

  /**
   * The type a number takes with the unit: LENGTH for "px", ANGLE for "deg", PERCENTAGE for "%"...;
   * UNKNOWN for a unit CSS does not have.
   */
  @NotNull
  public static CssTermType getTypeBySuffix(@NotNull String suffix) {
    // The suffix is trimmed and lower-cased first, so ' PX' and 'px' both give LENGTH.
    String unit = StringUtil.toLowerCase(suffix.trim());
    if (unit.equals("%")) return CssTermTypes.PERCENTAGE;
    if (LENGTH_UNITS.contains(unit)) return CssTermTypes.LENGTH;
    if (ANGLE_UNITS.contains(unit)) return CssTermTypes.ANGLE;
    if (TIME_UNITS.contains(unit)) return CssTermTypes.TIME;
    if (FREQUENCY_UNITS.contains(unit)) return CssTermTypes.FREQUENCY;
    if (RESOLUTION_UNITS.contains(unit)) return CssTermTypes.RESOLUTION;
    return CssTermType.UNKNOWN;
  }

  @NotNull
  @Override
  public CssTermType getTermType() {
    boolean negative = false;
    // A minus sets the flag for whatever follows it; the first child of a listed kind ends the
    // scan, and children of other kinds are skipped.
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      IElementType type = child.getElementType();
      if (type == CssElementTypes.CSS_MINUS) {
        negative = true;
      }
      else if (type == CssElementTypes.CSS_NUMBER_TERM) {
        return getNumberType(child, negative);
      }
      else if (type == CssElementTypes.CSS_NUMBER) {
        return negative ? CssTermTypes.NEGATIVE_NUMBER : CssTermTypes.NUMBER;
      }
      else if (type == CssElementTypes.CSS_IDENT) {
        // Identifiers and hashes are COLOR only when the color helpers accept their text, and
        // IDENT otherwise.
        return CssPsiColorUtil.isColorKeyword(child.getText()) ? CssTermTypes.COLOR : CssTermTypes.IDENT;
      }
      else if (type == CssElementTypes.CSS_HASH) {
        return CssPsiColorUtil.isHexColor(child.getText()) ? CssTermTypes.COLOR : CssTermTypes.IDENT;
      }
      else if (type == CssElementTypes.CSS_STRING) {
        return CssTermTypes.STRING;
      }
      else if (type == CssElementTypes.CSS_URI) {
        return CssTermTypes.URI;
      }
      else if (type == CssElementTypes.CSS_UNICODE_RANGE) {
        return CssTermTypes.UNICODE_RANGE;
      }
      else if (type == CssElementTypes.CSS_EXPRESSION) {
        return CssTermTypes.EXPRESSION;
      }
      else if (type == CssElementTypes.CSS_FUNCTION) {
        return getFunctionType((CssFunction)child.getPsi());
      }
    }
    return CssTermType.UNKNOWN;
  }

  @NotNull
  private static CssTermType getNumberType(@NotNull ASTNode numberTerm, boolean negative) {
    ASTNode number = numberTerm.findChildByType(CssElementTypes.CSS_NUMBER);
    // The unit is the node right after the number inside the number term; when there is none the
    // term is a plain number.
    ASTNode unit = number != null ? number.getTreeNext() : null;
    if (unit == null) {
      return negative ? CssTermTypes.NEGATIVE_NUMBER : CssTermTypes.NUMBER;
    }
    CssTermType type = getTypeBySuffix(unit.getText());
    // A positive number whose unit getTypeBySuffix does not know, like '5foo', is
    // NUMBER_WITH_UNKNOWN_UNIT.
    if (!negative) return type == CssTermType.UNKNOWN ? CssTermTypes.NUMBER_WITH_UNKNOWN_UNIT : type;
    // Only lengths and percentages have negative kinds: '-2px' is NEGATIVE_LENGTH, while '-5deg'
    // stays ANGLE.
    if (type == CssTermTypes.LENGTH) return CssTermTypes.NEGATIVE_LENGTH;
    if (type == CssTermTypes.PERCENTAGE) return CssTermTypes.NEGATIVE_PERCENTAGE;
    return type == CssTermType.UNKNOWN ? CssTermTypes.NUMBER_WITH_UNKNOWN_UNIT : type;
  }

  @NotNull
  private static CssTermType getFunctionType(@NotNull CssFunction function) {
    // The name goes through getElementNameWithoutVendorPrefix and is then lower-cased, so 'VAR('
    // and 'var(' are treated alike.
    String name = StringUtil.toLowerCase(CssPropertyUtil.getElementNameWithoutVendorPrefix(function.getName()));
    switch (name) {
      case "var":
        return CssTermTypes.VAR;
      case "toggle":
        return CssTermTypes.TOGGLE;
      case "counter":
      case "counters":
        return CssTermTypes.COUNTER;
      case "rect":
        return CssTermTypes.RECT;
      default:
        // Any other function is COLOR when the color helper accepts its name, and otherwise
        // whatever type the function reports.
        return CssPsiColorUtil.isColorFunction(name) ? CssTermTypes.COLOR : function.getType();
    }
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssTerm(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
