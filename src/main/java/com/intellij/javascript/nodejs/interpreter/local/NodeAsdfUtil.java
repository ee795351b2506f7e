/*
 * Finds the asdf root directory once, when the class loads. It prefers an absolute ASDF_DIR
 * environment value and otherwise uses the user's home plus ".asdf", always with forward slashes.
 * The shims prefix derived from that root lets isShimsNode tell whether an interpreter path is a
 * file directly inside the shims directory. resolveShimsNode maps such an interpreter to the
 * concrete node binary under installs/nodejs for the version the interpreter reports.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public class NodeAsdfUtil {
    public static final String SHIMS = "shims";
    public static final String INSTALLS_NODEJS = "installs/nodejs";
    private static final String ASDF_DIR_SYSTEM_INDEPENDENT = findAsdfDirSystemIndependentPath();
    /**
     * Built from the field above, so the declaration order matters. The trimEnd avoids a double
     * slash when ASDF_DIR ends with '/', so "/home/u/.asdf/" gives "/home/u/.asdf/shims/".
     */
    private static final String SHIMS_DIR_SYSTEM_INDEPENDENT = StringUtil.trimEnd(ASDF_DIR_SYSTEM_INDEPENDENT, '/') +
                                                               '/' +
                                                               SHIMS +
                                                               '/';

    private NodeAsdfUtil() {
    }

    @NotNull
    private static String findAsdfDirSystemIndependentPath() {
        String asdfDirPath = EnvironmentUtil.getValue("ASDF_DIR");
        // asdf dir path is supposed to be absolute
        if (asdfDirPath != null && FileUtil.isAbsolutePlatformIndependent(asdfDirPath)) {
            return FileUtil.toSystemIndependentName(asdfDirPath);
        }
        return FileUtil.toSystemIndependentName(SystemProperties.getUserHome() + "/.asdf");
    }

    @NotNull
    public static String getAsdfDirSystemIndependentPath() {
        return ASDF_DIR_SYSTEM_INDEPENDENT;
    }

    static boolean isShimsNode(@NotNull NodeJsLocalInterpreter interpreter) {
        String path = interpreter.getInterpreterSystemIndependentPath();
        if (path.startsWith(SHIMS_DIR_SYSTEM_INDEPENDENT)) {
            // Matches only when no further '/' follows the prefix, so "/x/.asdf/shims/node" is a
            // shim but "/x/.asdf/shims/sub/node" is not.
            return !StringUtil.contains(path, SHIMS_DIR_SYSTEM_INDEPENDENT.length(), path.length(), '/');
        }
        return false;
    }

    /**
     * @param interpreter could be already resolved or not
     * @return the asdf-installed node interpreter matching the interpreter's version, or null if there is none
     */
    @Nullable
    public static NodeJsLocalInterpreter resolveShimsNode(@NotNull NodeJsLocalInterpreter interpreter) {
        Promise<SemVer> promise = interpreter.provideCachedVersionOrFetch();
        try {
            // Waits at most two seconds for the version; a timeout or a failed promise ends in the
            // catch below and yields null.
            SemVer version = promise.blockingGet(2, TimeUnit.SECONDS);
            if (version == null) {
                return null;
            }

            // For raw version "18.1.0" this is <asdf dir>/installs/nodejs/18.1.0/bin/node, or
            // node.exe on Windows.
            File file = new File(
              getAsdfDirSystemIndependentPath(),
              INSTALLS_NODEJS + '/' + version.getRawVersion() + "/bin/" + NodeJsLocalInterpreterUtil.NODE_INTERPRETER_BASE_NAME
            );
            if (!file.isFile() || !file.canExecute()) {
                return null;
            }

            // The found binary becomes a new interpreter; the passed shim interpreter is left
            // unchanged.
            return new NodeJsLocalInterpreter(file.getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }
}
