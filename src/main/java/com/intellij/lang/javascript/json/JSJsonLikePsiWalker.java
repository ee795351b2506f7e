package com.intellij.lang.javascript.json;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.util.ThreeState;
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads JavaScript object literals as JSON for the JSON schema support: a property is a JSON
 * property, an object or array literal a JSON object or array.
 */
public class JSJsonLikePsiWalker implements JsonLikePsiWalker {
  /**
   * The two shared walkers differ only in how a lone name directly inside an array literal is
   * read: as a value when arrays are allowed, as unknown otherwise.
   */
  public static final JSJsonLikePsiWalker INSTANCE_ARRAY_ALLOWED = new JSJsonLikePsiWalker(true);
  public static final JSJsonLikePsiWalker INSTANCE_ARRAY_NOT_ALLOWED = new JSJsonLikePsiWalker(false);

  private final boolean myArrayAllowed;

  /**
   * Private so that only the two instances above exist.
   */
  private JSJsonLikePsiWalker(boolean arrayAllowed) {
    myArrayAllowed = arrayAllowed;
  }

  /**
   * Whether the element is the name of a property: YES for the name of a property or a lone name
   * standing where a property goes, NO for a value, UNSURE outside object literals.
   */
  @NotNull
  @Override
  public ThreeState isName(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();
    if (parent instanceof JSProperty) {
      // Compared by identity: only the name identifier itself is a name, and any other child of
      // the property, such as its value, is not.
      return ((JSProperty)parent).getNameIdentifier() == element ? ThreeState.YES : ThreeState.NO;
    }
    // Only unqualified references can be names; a qualified one like a.b always falls through to
    // UNSURE.
    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == null) {
      final PsiElement container = parent.getParent();
      // A name being typed in an object literal is parsed as a reference before it has a value.
      if (container instanceof JSObjectLiteralExpression) return ThreeState.YES;
      // A reference that is the value of a property is a value, not a name.
      if (container instanceof JSProperty && ((JSProperty)container).getValue() == parent) return ThreeState.NO;
      // Inside an array it is a value only for the walker that allows arrays.
      if (container instanceof JSArrayLiteralExpression) return myArrayAllowed ? ThreeState.NO : ThreeState.UNSURE;
    }
    return ThreeState.UNSURE;
  }

  /**
   * Whether the element ends the walk up from a literal: the statement, declaration, assignment or
   * call argument list the object literal is the value in.
   */
  public static boolean isTerminalInStatement(@Nullable PsiElement element) {
    // Statements, declarations, assignments and argument lists end the walk; any other element,
    // including null, does not.
    return element instanceof JSStatement || element instanceof JSVariable || element instanceof JSAssignmentExpression ||
           element instanceof JSArgumentList;
  }
}
