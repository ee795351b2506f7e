package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the TypeScript module syntax to what the file data records: {@code import x = require("m")}
 * and {@code export = x} at the top level make the file a module, and the required path is one the
 * file references. Ambient modules are skipped by the base, so what they contain does not count.
 */
public class TypeScriptFileCachedDataEvaluator extends JSFileCachedDataEvaluator {
  public TypeScriptFileCachedDataEvaluator(@NotNull JSFileCachedData outCachedData) {
    super(outCachedData);
  }

  @Override
  public void visitTypeScriptImportStatement(@NotNull TypeScriptImportStatement node) {
    TypeScriptExternalModuleReference reference = node.getExternalModuleReference();
    // Only the require form counts; "import x = A.B" aliases a name and does not make the file a
    // module.
    if (reference != null) {
      myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
      String text = reference.getReferenceText();
      if (text != null) {
        // The quotes are dropped, and an empty path is not recorded.
        String path = StringUtil.unquoteString(text);
        if (!StringUtil.isEmpty(path)) {
          myCachedData.addReferencedPath(path);
        }
      }
    }
    // Nothing inside the statement adds more, so its children are not visited.
    setSkipChildren();
  }

  @Override
  public void visitTypeScriptExportAssignment(@NotNull TypeScriptExportAssignment node) {
    // Any "export =" makes the file a module, whatever it exports.
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    setSkipChildren();
  }
}
