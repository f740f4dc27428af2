package com.dradedex.liquibase.ext.util;

import java.net.URI;

import liquibase.util.StringUtil;

public class ProStringUtil {

    private ProStringUtil() {
    }

    /**
     * Marks a help text as belonging to a Pro feature.
     */
    public static String markWithPro(String text) {
        return "[PRO] " + text;
    }

    /**
     * "file:///tmp/report.html" gives "/tmp/report.html"; other URIs are given whole.
     */
    public static String stripUriPrefix(URI uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /**
     * "diffChangelog" gives "diff-changelog"; null stays null.
     */
    public static String buildCLICommandName(String commandName) {
        return commandName == null ? null : StringUtil.toKabobCase(commandName);
    }
}
