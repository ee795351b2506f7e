/*
 * Supplies the TypeScript flavour of the JavaScript parameter-hint provider. It swaps in two
 * TypeScript-specific options, which the inherited logic reads through the overridden getters, and
 * getSupportedOptions lists exactly those two.
 */
package com.intellij.lang.typescript.editing;

import com.intellij.codeInsight.hints.Option;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.editing.JavaScriptInlayParameterHintsProvider;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptInlayParameterHintsProvider extends JavaScriptInlayParameterHintsProvider {

  /**
   * Off by default, and the option id doubles as the bundle key for its label.
   */
  public static final Option NAMES_FOR_ALL_ARGS = new Option("js.param.hints.show.names.for.all.args",
                                                             JSBundle.message("js.param.hints.show.names.for.all.args"), false);
  /**
   * On by default, unlike NAMES_FOR_ALL_ARGS.
   */
  public static final Option NAMES_FOR_TAGGED_TEMPLATES = new Option("js.param.hints.show.names.for.tagged",
                                                                     JSBundle.message("js.param.hints.show.names.for.tagged"), true);

  @Override
  protected Option getShowNameForAllArgsOption() {
    return NAMES_FOR_ALL_ARGS;
  }

  @Override
  protected Option getShowNameForTaggedOption() {
    return NAMES_FOR_TAGGED_TEMPLATES;
  }

  @Override
  @NotNull
  public List<Option> getSupportedOptions() {
    // Built from the getters rather than the fields, so a subclass that overrides a getter changes
    // this list as well; the all-args option comes first.
    return Arrays.asList(getShowNameForAllArgsOption(), getShowNameForTaggedOption());
  }
}
