/*
 * Deletes import bindings from parsed declarations and checks that the separating comma goes with
 * each one. Removing the namespace import after a leaves 'import a', and removing the default b
 * before {c} leaves 'import {c}'.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ES6ImportedBindingTest {
  @Test
  void aDeletedBindingTakesItsCommaAlong() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.es6", "import a, * as ns from './m';\nimport b, {c} from './n';\n");
    ES6ImportDeclaration[] declarations = PsiTreeUtil.getChildrenOfType(file, ES6ImportDeclaration.class);
    declarations[0].getImportedBindings()[1].delete();
    declarations[1].getImportedBindings()[0].delete();
    assertEquals("import a from './m';\nimport {c} from './n';\n", file.getText());
  }
}
