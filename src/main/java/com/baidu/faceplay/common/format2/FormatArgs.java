/*
 * Bundles the pattern, value, arguments and cache flag that FormatCache.format reads.
 */
package com.baidu.faceplay.common.format2;

public class FormatArgs {
    public String pattern;

    public Object value;

    public Object[] args;

    public boolean useCache = true;
}
