/*
 * Stand-in for the YouTube player API's check result, com.c.a.b.a.b_2 (shortened name kept, as
 * the caller uses it). The app compares the answer with SUCCESS.
 */
package com.c.a.b.a;

public enum b_2 {
    SUCCESS,
    SERVICE_MISSING
}
