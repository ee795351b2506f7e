/*
 * Rewrites one var, let or const statement so that chosen variables lose their declaration and
 * keep only their value as a plain assignment, while the other variables are re-declared around
 * them in their original order. The constructor fixes the statement and the variables to extract.
 * withNewKeyword, toBeConst and deleteExtracted adjust the result and must run before transform.
 * transform uses FragmentsSplitter to cut the statement's variables into consecutive runs of
 * extracted and kept ones, and inserts assignments or a new declaration for each run before an
 * anchor. It then deletes the old statement and moves its doc comment onto the inserted code.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PairConsumer;
import com.intellij.util.SmartList;
import com.intellij.util.containers.Convertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Separates declaration and initialization
 * e.g. let a = 1,b,c = 1;
 */
public class JSVariableInitializationExtractor {

  public static final TokenSet EXPORT_KEYWORD = TokenSet.create(JSTokenTypes.EXPORT_KEYWORD);

  /**
   * The statement being split; null when the constructor met a variable inside a destructuring
   * array.
   */
  private final JSVarStatement myVarStatement;
  private final Set<JSVariable> myVariablesToExtract;
  /**
   * Extracted variables whose initializer is dropped instead of becoming an assignment; null when
   * the extractor is not applicable.
   */
  private final Set<JSVariable> myVariablesToDelete;
  /**
   * Kept variables that are re-declared with const; the other variables of their run get let.
   */
  private final Set<JSVariable> myToBeConst;
  /**
   * When set, it takes priority over the statement's own keyword in determineKeyword.
   */
  @Nullable
  private JSVarStatement.VarKeyword myNewKeyword;
  /**
   * Set when any variable sits in a destructuring array; transform then changes nothing and
   * returns an empty list.
   */
  private boolean myNotApplicable;

  public JSVariableInitializationExtractor(@NotNull List<JSVariable> variables, @NotNull JSVarStatement statement) {
    this(statement, variables.toArray(JSVariable.EMPTY_ARRAY));
  }

  public JSVariableInitializationExtractor(@NotNull JSVariable ... variables) {
    this(null, variables);
  }

  /**
   * Every variable must be a direct child of one JSVarStatement, which becomes the target even
   * when statement is null; the asserts check this. A variable whose parent is a destructuring
   * array returns at once and marks the extractor not applicable.
   */
  public JSVariableInitializationExtractor(@Nullable JSVarStatement statement, @NotNull JSVariable ... variables) {
    myToBeConst = new HashSet<>();
    myVariablesToExtract = new HashSet<>(Arrays.asList(variables));
    for (JSVariable variable : variables) {
      if (variable.getParent() instanceof JSDestructuringArray) {
        myNotApplicable = true;
        myVariablesToExtract.clear();
        myVarStatement = null;
        myVariablesToDelete = null;
        return;
      }
      assert variable.getParent() instanceof JSVarStatement;
      assert (statement == null || statement == variable.getParent());

      statement = (JSVarStatement) variable.getParent();
    }
    myVarStatement = statement;
    myVariablesToDelete = new HashSet<>();
  }

  /**
   * Keyword for re-created declarations, and for the keyword swapped in when a for header keeps
   * its single declaration; returns this for chaining.
   */
  public JSVariableInitializationExtractor withNewKeyword(@NotNull JSVarStatement.VarKeyword keyword) {
    myNewKeyword = keyword;
    return this;
  }

  /**
   * Also sets the new keyword to let, overriding any earlier withNewKeyword.
   */
  public void toBeConst(@NotNull Collection<JSVariable> collection) {
    myToBeConst.addAll(collection);
    myNewKeyword = JSVarStatement.VarKeyword.LET;
  }

  /**
   * Extracted variables in collection produce no assignment, so their value is lost; call before
   * transform.
   */
  public void deleteExtracted(@NotNull Collection<JSVariable> collection) {
    myVariablesToDelete.addAll(collection);
  }

  /**
   * Returns the inserted statements, the replaced element in a for header, or an empty list.
   * Example: `var a = 1, b, c = 2` with a and c extracted gives flags true, false, true, so `a =
   * 1`, `var b` and `c = 2` are inserted in that order and the old statement is deleted.
   */
  public List<PsiElement> transform() {
    if (myNotApplicable) return Collections.emptyList();

    // null skips the variable: extracted without initializer or marked for deletion
    final FragmentsSplitter fragmentsSplitter = new FragmentsSplitter(variable -> {
      final boolean toExtract = myVariablesToExtract.contains(variable);
      if (toExtract && (variable.getInitializer() == null || myVariablesToDelete.contains(variable))) return null;
      return toExtract;
    });
    final JSVariable[] variables = myVarStatement.getVariables();
    fragmentsSplitter.split(variables);


    PsiElement transformationAnchor;
    // New statements cannot go inside a for or for-in header, so with several declarations they
    // are inserted before the whole loop.
    if (insideFor()) {
      final JSInitializerOwner[] declarations = myVarStatement.getDeclarations();
      if (declarations.length > 1) {
        transformationAnchor = myVarStatement.getParent();
      }
      else {
        transformationAnchor = myVarStatement;
        if (declarations.length == 1 && insideFor()) {
          // A lone variable that is extracted or skipped turns the header declaration into its
          // bare assignment, e.g. `for (var i = 0; ...)` becomes `for (i = 0; ...)`. With no value
          // left, the declaration is deleted.
          if (variables.length == 1 && (fragmentsSplitter.isEmpty() || fragmentsSplitter.extractFlagList.get(0))) {
            final JSVariable variable = myVarStatement.getVariables()[0];
            final JSExpressionStatement createdInitializer;
            if (variable.getInitializer() != null && !myVariablesToDelete.contains(variable)) createdInitializer = createInitializer(variable);
            else {
              deleteOldVarStatement(null);
              return Collections.emptyList();
            }
            return Collections.singletonList(myVarStatement.replace(createdInitializer.getExpression()));
          }
          // Otherwise the single declaration stays and only its keyword token is swapped for the
          // one determineKeyword picks.
          final PsiElement keyword = myVarStatement.getNode().findChildByType(JSTokenTypes.VAR_MODIFIERS).getPsi();
          if (keyword == null) return Collections.emptyList();
          final PsiElement replacementKeyword = createKeyword();
          if (replacementKeyword == null) return Collections.emptyList();
          return Collections.singletonList(keyword.replace(replacementKeyword));
        }
      }
    }
    else {
      transformationAnchor = myVarStatement;
    }


    final List<PsiElement> addedElements = new ArrayList<>();
    if (!fragmentsSplitter.isEmpty()) {
      // Each fragment is added before the same anchor in turn, so the new statements keep the
      // original variable order.
      fragmentsSplitter.iterate((extracted, fragment) -> {
        if (extracted) {
          for (JSVariable var : fragment) {
            if (var.getInitializer() == null) continue;
            final PsiElement adjustedStatement = createInitializer(var);
            addedElements.add(transformationAnchor.getParent().addBefore(adjustedStatement, transformationAnchor));
          }
        }
        else {
          addDeclarations(transformationAnchor, addedElements, fragment);
        }
      });

      // Drops the whitespace left before the old statement, unless that node is one of the
      // inserted elements.
      PsiElement extraWs = myVarStatement.getPrevSibling();
      if (extraWs instanceof PsiWhiteSpace && !addedElements.contains(extraWs)) extraWs.delete();
    }

    deleteOldVarStatement(addedElements);
    return addedElements;
  }

  /**
   * The doc comment is moved only when something was added.
   */
  private void deleteOldVarStatement(@Nullable List<PsiElement> addedElements) {
    final PsiComment comment = JSDocumentationUtils.findDocComment(myVarStatement);

    if (comment != null && addedElements != null && !addedElements.isEmpty()) {
      moveComment(comment, addedElements);
    }

    myVarStatement.delete();
  }

  /**
   * The anchor is the first inserted var statement, else the source element enclosing the first
   * inserted element. With nothing inserted, it falls back to the element before the old
   * statement.
   */
  private void moveComment(@NotNull PsiComment comment, @Nullable List<PsiElement> addedElements) {
    PsiElement anchor = null;
    if (addedElements != null && !addedElements.isEmpty()) {
      for (PsiElement element : addedElements) {
        if (element instanceof JSVarStatement) {
          anchor = element;
          break;
        }
      }
      if (anchor == null) anchor = PsiTreeUtil.getParentOfType(addedElements.get(0), JSSourceElement.class);
    }
    else if (myVarStatement.getPrevSibling() != null) {
      anchor = PsiTreeUtil.getParentOfType(myVarStatement.getPrevSibling(), JSSourceElement.class);
    }

    if (anchor != null) {
      JSDocumentationUtils.moveJSDoc(comment, anchor);
    }
  }

  /**
   * Parses a dummy `<keyword> a;` statement next to the old one and takes its keyword token, so
   * the token can replace the existing one in place.
   */
  private PsiElement createKeyword() {
    final JSVarStatement.VarKeyword keyword = determineKeyword();
    if (keyword == null) return null;

    final PsiElement newSt = JSPsiElementFactory.createJSStatement(
      keyword.getText() + " a;", myVarStatement);
    return newSt.getNode().findChildByType(JSTokenTypes.VAR_MODIFIERS).getPsi();
  }

  private boolean insideFor() {
    return myVarStatement.getParent() instanceof JSForStatement ||
           myVarStatement.getParent() instanceof JSForInStatement;
  }

  /**
   * With const candidates, the fragment is split again into const and let runs; e.g. kept b, c, d
   * with only c to be const gives `let b`, `const c`, `let d`. Otherwise one declaration with the
   * determined keyword is added.
   */
  private void addDeclarations(PsiElement transformationAnchor, List<PsiElement> addedElements, List<JSVariable> fragment) {
    if (!myToBeConst.isEmpty()) {
      final FragmentsSplitter splitter = new FragmentsSplitter(myToBeConst::contains);
      splitter.split(fragment.toArray(JSVariable.EMPTY_ARRAY));
      splitter.iterate((toBeConst, fragmentInGroup) -> {
        final JSSourceElement statement =
        createLetStatement(fragmentInGroup, toBeConst ? JSVarStatement.VarKeyword.CONST : JSVarStatement.VarKeyword.LET);
        addedElements.add(transformationAnchor.getParent().addBefore(statement, transformationAnchor));
      });
    }
    else {
      addedElements.add(JSChangeUtil.doDoAddBefore(transformationAnchor.getParent(), createLetStatement(fragment), transformationAnchor));
    }
  }

  /**
   * Parses `name= 1` as a template and replaces the placeholder value with a copy of the
   * variable's initializer, so the original expression tree is kept; the variable must have an
   * initializer.
   */
  private static JSExpressionStatement createInitializer(@NotNull JSVariable variable) {
    final JSExpressionStatement st = JSPsiElementFactory.createJSStatement(variable.getName() + "= 1" +
                                                                           JSCodeStyleSettings.getSemicolon(variable),
                                                                           variable,
                                                                           JSExpressionStatement.class);
    final JSExpression expression = st.getExpression();
    assert expression instanceof JSAssignmentExpression;
    ((JSAssignmentExpression)expression).getDefinitionExpression().getInitializer().replace(variable.getInitializer().copy());
    return st;
  }

  private JSSourceElement createLetStatement(@NotNull List<JSVariable> list) {
    return createLetStatement(list, determineKeyword());
  }

  /**
   * computeMiddleText fills attributes as a side effect, keeping the last non-blank attribute list
   * among the variables, so it must run before the text is assembled as attributes, keyword,
   * variables and semicolon.
   */
  private JSSourceElement createLetStatement(@NotNull List<JSVariable> list, @NotNull JSVarStatement.VarKeyword keyword) {
    final Ref<String> attributes = new Ref<>("");
    assert !list.isEmpty();
    final String middleText = StringUtil.trimLeading(computeMiddleText(list, attributes));
    final String text =
      attributes + keyword.getText() + " " + middleText + JSCodeStyleSettings.getSemicolon(myVarStatement.getContainingFile());
    return JSPsiElementFactory.createJSStatement(
      text, myVarStatement, JSVarStatement.class);
  }

  /**
   * Without destructuring, each variable's text runs from the sibling after the preceding comma or
   * keyword up to the next non-whitespace sibling, so nearby comments and spacing survive. The
   * pieces are joined with commas, and a variable with no following sibling contributes only
   * itself.
   */
  private String computeMiddleText(@NotNull List<JSVariable> list, Ref<String> attributes) {
    if (Arrays.stream(myVarStatement.getDeclarations()).noneMatch(d -> d instanceof JSDestructuringElement)) {
      return list.stream().map(variable -> {
        final String attributeList = getAttributeList(variable);
        if (attributeList != null) attributes.set(attributeList + " ");

        final List<PsiElement> parts = new SmartList<>();
        final PsiElement backwardCommaOrVar = PsiTreeUtil.skipWhitespacesAndCommentsBackward(variable);
        if (backwardCommaOrVar != null) fetchInBetween(backwardCommaOrVar.getNextSibling(), variable, parts);
        final PsiElement forwardComma = PsiTreeUtil.skipWhitespacesAndCommentsForward(variable);
        if (forwardComma != null) {
          fetchInBetween(variable, forwardComma, parts);
        }
        else {
          parts.add(variable);
        }

        return parts.stream().map(PsiElement::getText).collect(Collectors.joining(""));
      }).collect(Collectors.joining(","));
    }

    // With any destructuring declaration, only the destructuring declarations containing a listed
    // variable are copied whole, comma-separated.
    StringBuilder allVars = new StringBuilder();

    for (JSInitializerOwner declaration : myVarStatement.getDeclarations()) {
      if (declaration instanceof JSDestructuringElement) {
        boolean hasElementsToDestruct = list.stream().anyMatch(e -> PsiTreeUtil.isAncestor(declaration, e, true));
        if (hasElementsToDestruct) {
          if (allVars.length() != 0) allVars.append(",");
          allVars.append(declaration.getText());
        }
      }
    }
    return allVars.toString();
  }

  /**
   * Collects from and its following siblings up to but excluding toExcluding, stopping at the end
   * of the chain if toExcluding never appears.
   */
  private static void fetchInBetween(@Nullable PsiElement from, @NotNull PsiElement toExcluding, @NotNull List<PsiElement> list) {
    for (PsiElement current = from; current != null && !current.equals(toExcluding); current = current.getNextSibling()) {
      list.add(current);
    }
  }

  @Nullable
  private static String getAttributeList(@NotNull JSVariable variable) {
    final JSAttributeList attributeList = variable.getAttributeList();
    return attributeList != null && !StringUtil.isEmptyOrSpaces(attributeList.getText()) ? attributeList.getText() : null;
  }


  /**
   * Priority is the explicit new keyword, then the statement's own keyword, then let when the
   * statement has none.
   */
  private JSVarStatement.VarKeyword determineKeyword() {
    if (myNewKeyword != null) {
      return myNewKeyword;
    }
    JSVarStatement.VarKeyword keyword = myVarStatement.getVarKeyword();
    if (keyword == null) keyword = JSVarStatement.VarKeyword.LET;
    return keyword;
  }

  /**
   * Groups consecutive variables by the flag the convertor gives them; a null flag skips the variable.
   */
  private static class FragmentsSplitter {
    /**
     * Gives each variable its run flag; null drops the variable without closing the current run.
     */
    @NotNull private final Convertor<JSVariable, Boolean> convertor;
    /**
     * Flag of each fragment, at the same index as in fragments.
     */
    private final List<Boolean> extractFlagList;
    private final List<List<JSVariable>> fragments;

    private FragmentsSplitter(@NotNull Convertor<JSVariable, Boolean> convertor) {
      extractFlagList = new ArrayList<>();
      fragments = new ArrayList<>();
      this.convertor = convertor;
    }

    /**
     * Starts with flag false, so a leading true variable opens its run without emitting an empty
     * one. Example: flags true, null, true, false for a, b, c, d give fragment [a, c] with true
     * and [d] with false.
     */
    public void split(final JSVariable[] variables) {
      List<JSVariable> current = new ArrayList<>();
      boolean currentFlag = false;
      for (final JSVariable variable : variables) {
        final Boolean futureFlag = convertor.convert(variable);
        if (futureFlag != null) {
          if (futureFlag != currentFlag) {
            if (!current.isEmpty()) {
              extractFlagList.add(currentFlag);
              fragments.add(current);
              current = new ArrayList<>();
            }
            currentFlag = futureFlag;
          }
          current.add(variable);
        }
      }

      if (!current.isEmpty()) {
        extractFlagList.add(currentFlag);
        fragments.add(current);
      }

      assert fragments.size() == extractFlagList.size();
    }

    /**
     * Calls consumer once per fragment, in source order, with that fragment's flag.
     */
    public void iterate(@NotNull PairConsumer<Boolean, List<JSVariable>> consumer) {
      for (int i = 0; i < fragments.size(); i++) {
        final List<JSVariable> fragment = fragments.get(i);
        final boolean extracted = extractFlagList.get(i);
        consumer.consume(extracted, fragment);
      }
    }

    public boolean isEmpty() {
      return fragments.isEmpty();
    }
  }
}
