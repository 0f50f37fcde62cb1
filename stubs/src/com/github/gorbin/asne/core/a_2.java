/*
 * Stand-in for the social sign-in library's access token, com.github.gorbin.asne.core.a_2 (its
 * shortened name and field names are kept, as the caller uses them): a is the token, b the
 * secret. No sign-in service exists on this machine, so nothing here makes one.
 */
package com.github.gorbin.asne.core;

public class a_2 {
    public String a;
    public String b;
}
