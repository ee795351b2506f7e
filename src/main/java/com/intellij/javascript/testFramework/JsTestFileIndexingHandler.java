/*
 * While files are indexed, marks a file as a test file when a structure builder finds at least one
 * suite or test in it. The one builder walks the statements of the file and turns each call of a
 * known suite or test function with a quoted name into an element. It descends into the function
 * passed last to a suite, building the tree that AbstractTestFileStructure searches.
 */
package com.intellij.javascript.testFramework;

import com.intellij.javascript.testFramework.util.JsPsiUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marks the test files while they are indexed: a file in which one of the test structure builders finds suites or
 * tests gets the kind of tests of that builder.
 */
public class JsTestFileIndexingHandler extends FrameworkIndexingHandler {
  /**
   * Builders are tried in order and the first that finds anything decides the file's kind; this
   * list holds one.
   */
  private static final List<AbstractTestFileStructureBuilder<? extends AbstractTestFileStructure>> BUILDERS =
    Collections.singletonList(new BddTestFileStructureBuilder());

  /**
   * The builders of the test frameworks, each finds the suites and tests written for it.
   */
  @NotNull
  public static List<? extends AbstractTestFileStructureBuilder<? extends AbstractTestFileStructure>> getFileStructureBuilders() {
    return BUILDERS;
  }

  @Override
  public void processFile(@NotNull JSFile file, @NotNull JSFileCachedData data) {
    // A file that already has a kind is left alone.
    if (data.getTestFileType() != null) {
      return;
    }
    for (AbstractTestFileStructureBuilder<? extends AbstractTestFileStructure> builder : BUILDERS) {
      // Calls buildTestFileStructure directly, so the structure is built here without the cached
      // value.
      if (!builder.buildTestFileStructure(file).isEmpty()) {
        data.setTestFileType(builder.getTestFileType());
        return;
      }
    }
  }

  /**
   * The "describe"/"it" structure of Jasmine, which Mocha (with its "suite"/"test" and "context"/"specify" too) and
   * Jest follow: a suite is a call with its name and a function holding its suites and tests, a test a call with its
   * name; "describe.only", "it.skip"... count as well.
   */
  private static final class BddTestFileStructureBuilder extends AbstractTestFileStructureBuilder<BddTestFileStructure> {
    /**
     * A call whose name is in neither set is skipped.
     */
    private static final Set<String> SUITE_NAMES = Set.of("describe", "fdescribe", "xdescribe", "context", "suite");
    private static final Set<String> TEST_NAMES = Set.of("it", "fit", "xit", "test", "xtest", "specify");
    /**
     * Members allowed after a suite or test name, as in "it.skip"; others, such as
     * "describe.each", are not recognised.
     */
    private static final Set<String> MODIFIERS = Set.of("only", "skip", "todo", "concurrent");

    @NotNull
    @Override
    public BddTestFileStructure buildTestFileStructure(@NotNull JSFile file) {
      BddTestFileStructure structure = new BddTestFileStructure(file);
      collect(structure, null, JsPsiUtils.listStatementsInExecutionOrder(file));
      return structure;
    }

    @NotNull
    @Override
    public JSTestFileType getTestFileType() {
      // Every file this builder marks gets the Jasmine kind, whether it was written for Jasmine,
      // Mocha or Jest.
      return JSTestFileType.JASMINE;
    }

    private static void collect(@NotNull BddTestFileStructure structure,
                                @Nullable BddTestStructureElement parent,
                                @NotNull List<JSStatement> statements) {
      for (JSStatement statement : statements) {
        // Only statements that are a bare call count, so a suite or test call that is assigned to
        // a variable or returned is not found.
        if (!(statement instanceof JSExpressionStatement)) continue;
        JSExpression expression = ((JSExpressionStatement)statement).getExpression();
        if (!(expression instanceof JSCallExpression)) continue;
        JSCallExpression call = (JSCallExpression)expression;
        String kind = getCalleeName(call.getMethodExpression());
        if (kind == null) continue;
        boolean suite = SUITE_NAMES.contains(kind);
        if (!suite && !TEST_NAMES.contains(kind)) continue;
        JSExpression[] arguments = call.getArguments();
        String name = arguments.length > 0 ? getName(arguments[0]) : null;
        // A call whose first argument is not a quoted literal is skipped along with its body, for
        // example describe(name, fn) with a variable name.
        if (name == null) continue;
        // The element constructor adds it to the parent's children, so only top-level elements
        // must be added to the structure here.
        BddTestStructureElement element = new BddTestStructureElement(name, call, parent, suite);
        if (parent == null) {
          structure.addChild(element);
        }
        // Only suites are entered, and only when their last argument is a function; a test's body
        // is not searched, so calls inside it never become elements.
        if (suite && arguments.length > 1 && arguments[arguments.length - 1] instanceof JSFunction) {
          collect(structure, element, JsPsiUtils.listStatementsInExecutionOrder(arguments[arguments.length - 1]));
        }
      }
    }

    /**
     * "describe" of "describe(...)" and of "describe.only(...)".
     */
    @Nullable
    private static String getCalleeName(@Nullable JSExpression callee) {
      if (!(callee instanceof JSReferenceExpression)) {
        return null;
      }
      JSReferenceExpression reference = (JSReferenceExpression)callee;
      JSExpression qualifier = reference.getQualifier();
      // For describe(...), the bare name is the kind.
      if (qualifier == null) {
        return reference.getReferenceName();
      }
      // For describe.only(...), the qualifier must itself be unqualified and the member a known
      // modifier, so a.describe.only and describe.each both give null.
      if (qualifier instanceof JSReferenceExpression && ((JSReferenceExpression)qualifier).getQualifier() == null &&
          reference.getReferenceName() != null && MODIFIERS.contains(reference.getReferenceName())) {
        return ((JSReferenceExpression)qualifier).getReferenceName();
      }
      return null;
    }

    @Nullable
    private static String getName(@NotNull JSExpression argument) {
      // Only quoted literals give a name; anything else, such as a concatenation, yields null.
      if (argument instanceof JSLiteralExpression && ((JSLiteralExpression)argument).isQuotedLiteral()) {
        return ((JSLiteralExpression)argument).getStringValue();
      }
      return null;
    }
  }

  private static final class BddTestFileStructure extends AbstractTestFileStructure {
    private BddTestFileStructure(@NotNull JSFile jsFile) {
      super(jsFile);
    }
  }

  private static final class BddTestStructureElement extends AbstractTestStructureElement<JSCallExpression> {
    private final boolean mySuite;

    private BddTestStructureElement(@NotNull String name,
                                    @NotNull JSCallExpression call,
                                    @Nullable BddTestStructureElement parent,
                                    boolean suite) {
      // The call is the enclosing element, so its text range is what findTestElementPath compares
      // against.
      super(name, call, parent);
      mySuite = suite;
    }

    @Override
    public boolean isSuite() {
      return mySuite;
    }
  }
}
