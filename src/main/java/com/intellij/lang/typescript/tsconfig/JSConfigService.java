/*
 * Lets a service choose the config for a JavaScript file; this default always returns null.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSConfigService {
    @Nullable
    default TypeScriptConfig getPreferableJSConfig(@NotNull VirtualFile jsFile){
        return null;
    }
}
