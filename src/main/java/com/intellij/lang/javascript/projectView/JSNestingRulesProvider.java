/*
 * Registers project-view file nesting rules. Each rule pairs a parent file suffix with a child
 * suffix, so that minified files, source maps, compiled output and declaration files appear under
 * the file they come from.
 */
package com.intellij.lang.javascript.projectView;

import com.intellij.ide.projectView.ProjectViewNestingRulesProvider;

import org.jetbrains.annotations.NotNull;

public class JSNestingRulesProvider implements ProjectViewNestingRulesProvider {
  @Override
  public void addFileNestingRules(@NotNull Consumer consumer) {
    // The first argument is the parent suffix and the second the child suffix; for example,
    // app.min.js nests under app.js.
    consumer.addNestingRule(".js", ".min.js");
    consumer.addNestingRule(".js", ".min.js.map");
    consumer.addNestingRule(".js", ".map");
    consumer.addNestingRule(".js", ".js.map");
    consumer.addNestingRule(".js", "-compiled.js");
    consumer.addNestingRule(".js", "-compiled.js.map");

    // The .js suffix also serves as a child here, so JavaScript output nests under its JSX, ES6 or
    // TypeScript source.
    consumer.addNestingRule(".jsx", ".js");
    consumer.addNestingRule(".jsx", ".js.map");

    consumer.addNestingRule(".es6", ".js");
    consumer.addNestingRule(".es6", ".js.map");

    consumer.addNestingRule(".ts", ".js");
    consumer.addNestingRule(".ts", ".js.map");
    consumer.addNestingRule(".ts", ".d.ts");

    consumer.addNestingRule(".tsx", ".js");
    consumer.addNestingRule(".tsx", ".js.map");
    consumer.addNestingRule(".tsx", ".d.ts");

    consumer.addNestingRule(".tsx", ".jsx");
    consumer.addNestingRule(".tsx", ".jsx.map");
  }
}
