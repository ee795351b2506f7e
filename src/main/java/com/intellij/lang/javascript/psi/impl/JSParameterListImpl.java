/*
 * Implements the PSI element for a JavaScript parameter list, built from either an AST node or a
 * stub, and exposes two lazily computed, cached views of its children. getParameterVariables
 * returns declared parameters, walking into destructuring patterns when any are present.
 * getParameters returns the top-level list entries, keeping destructuring parameters whole when
 * the element's dialect supports them. Both caches are filled under double-checked locking and are
 * dropped together in clearCaches. handleChildDeletion uses the top-level view to remove an entry
 * along with its commas.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.util.JSDestructuringVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSParameterListImpl extends JSStubElementImpl<JSParameterListStub> implements JSParameterList {
  /**
   * Cache for getParameterVariables, where null means not yet computed or cleared by clearCaches;
   * volatile so the unlocked first read sees a fully published array.
   */
  private volatile JSParameter[] myParameters;
  /**
   * Cache for getParameters, with the same null-means-stale rule as myParameters.
   */
  private volatile JSParameterListElement[] myCallParameters;

  public JSParameterListImpl(final ASTNode node) {
    super(node);
  }

  public JSParameterListImpl(final JSParameterListStub stub) {
    this(stub, JSStubElementTypes.PARAMETER_LIST);
  }

  protected JSParameterListImpl(JSParameterListStub stub, final IStubElementType type) {
    super(stub, type);
  }

  @Override
  @NotNull
  public JSParameter[] getParameterVariables() {
    JSParameter[] parameters = myParameters;

    if (parameters == null) {
      synchronized (this) {
        parameters = myParameters;
        // The read is repeated under the lock so two threads racing past the first null check
        // compute the array only once.
        if (parameters == null) {
          myParameters = parameters = calcParameters();
        }
      }
    }
    return parameters;
  }

  /**
   * Parameter element types minus destructuring parameters, so getRawParameters yields only plain
   * parameters.
   */
  @NotNull
  private final static TokenSet SIMPLE_PARAMETERS =
    TokenSet.andNot(JSExtendedLanguagesTokenSetProvider.PARAMETERS, TokenSet.create(JSStubElementTypes.DESTRUCTURING_PARAMETER));

  @NotNull
  protected JSParameter[] calcParameters() {
    JSParameter[] parameters = getRawParameters();

    final JSElement[] destructuringParameters = getStubOrPsiChildren(DESTUCTURING_CONSTRUCTS, JSElement.ARRAY_FACTORY);

    // With no destructuring child the raw array is returned as is, and the visitor walk is
    // skipped.
    if (destructuringParameters.length != 0) {
      // collect every parameter, including those nested in destructuring patterns
      final List<JSParameter> destrParameters = new ArrayList<>();

      final JSDestructuringVisitor visitor = new JSDestructuringVisitor() {
        @Override
        public void visitJSParameter(final JSParameter node) {
          destrParameters.add(node);
        }

        // Left empty so plain variables reached during the walk are not collected and only
        // JSParameter nodes end up in the result.
        @Override
        public void visitJSVariable(final JSVariable node) {
        }
      };
      visitor.visitJSParameterList(this);
      // Replaces the raw array with one sized to the collected list, keeping the order of the
      // walk.
      destrParameters.toArray(parameters = new JSParameter[destrParameters.size()]);
    }

    return parameters;
  }

  @NotNull
  protected JSParameter[] getRawParameters() {
    // Reads children from the stub when one is present, otherwise from the AST.
    return (getStubOrPsiChildren(SIMPLE_PARAMETERS, JSParameter.ARRAY_FACTORY));
  }

  @Override
  @NotNull
  public JSParameterListElement[] getParameters() {
    JSParameterListElement[] parameters = myCallParameters;

    if (parameters == null) {
      synchronized (this) {
        parameters = myCallParameters;
        if (parameters == null) {
          myCallParameters = parameters = calcCallParameters();
        }
      }
    }
    return parameters;
  }

  protected JSParameterListElement[] calcCallParameters() {
    final JSParameterListElement[] callParameters;

    final DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(this);
    // Without a detected dialect, or in one lacking destructuring parameters, the top-level view
    // is the same array as getParameterVariables.
    if (dialectOptionHolder == null || !dialectOptionHolder.hasFeature(JSLanguageFeature.DESTRUCTURING_PARAMETERS)) {
      callParameters = getParameterVariables();
    } else {
      final PsiElement[] elements = getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.PARAMETERS, PsiElement.ARRAY_FACTORY);
      final ArrayList<JSParameterListElement> result = new ArrayList<>();
      // Keeps parameters and destructuring parameters in source order; any other child matched by
      // the parameter set is skipped.
      for (PsiElement element : elements) {
        if (element instanceof JSParameter) {
          result.add((JSParameter) element);
        } else if (element instanceof JSDestructuringParameter) {
          result.add((JSDestructuringParameter) element);
        }
      }
      callParameters  = result.toArray(JSParameterListElement.EMPTY_ARRAY);
    }

    return callParameters;
  }

  @Override
  public void accept(final @NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitJSParameterList(this);
    else visitor.visitElement(this);
  }

  @Override
  public void clearCaches() {
    // Both views are reset together so neither keeps entries from before a tree change.
    myParameters = null;
    myCallParameters = null;
    super.clearCaches();
  }

  /**
   * Returns true after removing the entry when its parent is a parameter list, otherwise false
   * without changing anything.
   */
  public static boolean handleChildDeletion(@NotNull  JSParameterListElement parameter) {
    final PsiElement child = parameter;
    final PsiElement parent = child.getParent();

    if (parent instanceof JSParameterList) {
      // The top-level entries are used so commas are removed against the list as written, with
      // destructuring parameters counted as single entries.
      JSParameterListElement[] params = ((JSParameterList)parent).getParameters();

      JSChangeUtil.removeRangeWithRemovalOfCommas(parameter, params);
      return true;
    }

    return false;
  }

  @NotNull
  private final static TokenSet DESTUCTURING_CONSTRUCTS = TokenSet.orSet(JSExtendedLanguagesTokenSetProvider.DESTRUCTURING_ELEMENTS,
                                                                         JSElementTypes.DESTRUCTURING_CONTAINERS);
}
