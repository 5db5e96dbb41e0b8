/*
 * Holds four attribute ids as public static int fields whose starting values are consecutive
 * integers.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class AttrIds {

    public static int ttcIndex = 2130771997;
    public static int fontProviderAuthority = 2130771998;
    public static int fontProviderFetchStrategy = 2130771999;
    public static int fontProviderPackage = 2130772000;
}
