/*
 * Generic class with no members; only its type parameter is declared.
 */
package com.taldatec.common.utils;

public class TypeHolder<T> {
}
