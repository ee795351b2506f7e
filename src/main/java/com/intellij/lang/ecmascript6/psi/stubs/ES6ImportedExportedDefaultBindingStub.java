package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;

/**
 * Stub of a default binding of an import or export.
 */
public interface ES6ImportedExportedDefaultBindingStub<T extends ES6ImportedExportedDefaultBinding> extends JSQualifiedStub<T> {
}
