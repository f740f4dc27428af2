package com.dradedex.liquibase.ext.reports;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.jvm.JdbcConnection;
import liquibase.util.StringUtil;

public class ReportUtils {
    private ReportUtils() {
        // suppress public constructor
    }

    /**
     * Returns "" for null args. Otherwise the args are joined with single spaces and trimmed, with
     * URL values sanitized and secret values masked.
     */
    public static String getDisplayArgs(String[] args) {
        if (args == null) {
            return "";
        }

        final List<String> cleanedDisplayArgs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            final String part = args[i];

            // A key such as "--password=my-url-secret" has "url" only in its value, so it skips
            // this branch and is masked by the secret branch below.
            if (part.toLowerCase().contains("url") && (! isOnlyInArgValue(part, "url"))) {
                // Assume that url values will be specified in one of two ways:
                //  1. "url" followed by the value in the next arg position
                //  2. Arg string in the form of "url=value"
                // In either case, extract the url and sanitize it, leaving the key as is
                String[] subParts = part.replaceFirst("(.*?)=(.*)", "$1 $2").split(" ");
                cleanedDisplayArgs.add(subParts[0]);
                String urlValue = (subParts.length > 1) ? subParts[1] : null;
                if (urlValue == null) {
                    if ((i + 1) < args.length) {
                        urlValue = args[i + 1];
                    }
                    // The next arg is treated as the URL and skipped. If the key is the last arg,
                    // this just ends the loop.
                    i++;
                }
                if (urlValue != null) {
                    urlValue = JdbcConnection.sanitizeUrl(urlValue);
                    cleanedDisplayArgs.add(urlValue);
                } else {
                    // don't lose track of removed arg name so add a space
                    cleanedDisplayArgs.add(" ");
                }
            } else if (part.toLowerCase().contains("password") || part.toLowerCase().contains("licensekey")
                || part.toLowerCase().contains("license-key") || part.toLowerCase().contains("accesstoken")
                || part.toLowerCase().contains("access-token") || part.toLowerCase().contains("premieraccesstoken")
                || part.toLowerCase().contains("premier-access-token")) {
                // Assume that password and license keys values will be specified in one of two ways:
                //  1. "password"/"licenseKey" followed by the value in the next arg position
                //  2. Arg string in the form of "password=value"/"licenseKey=value"
                // In either case strip out the secret value, leaving the key as is
                String[] subParts = part.replaceFirst("(.*?)=(.*)", "$1 $2").split(" ");
                cleanedDisplayArgs.add(subParts[0]);
                // "--password=abc" becomes "--password *****". A bare "--password abc" also gives
                // "--password *****", because the next arg is skipped.
                cleanedDisplayArgs.add("*****");
                if (subParts.length == 1) {
                    i++;
                } // without "=value" the secret is the next arg, so skip it
            } else {
                cleanedDisplayArgs.add(part);
            }
        }
        return StringUtil.join(cleanedDisplayArgs, " ").trim();
    }

    private static boolean isOnlyInArgValue(String part, String argKey) {
        String[] subParts = part.replaceFirst("(.*?)=(.*)", "$1 $2").split(" ");
        // true when argKey is absent from the key but present in the value, as in "password=my-url-secret"
        if ((!subParts[0].toLowerCase().contains(argKey)) && subParts[1].toLowerCase().contains(argKey)) {
            return true;
        }
        return false;
    }
}
