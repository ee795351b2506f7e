package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;

/**
 * A command whose result may be taken from the cache of the service while the files haven't changed; it is the
 * key of the cache, so it implements equals and hashCode by value.
 */
public interface JSLanguageServiceCacheableCommand extends JSLanguageServiceCommand {
}
