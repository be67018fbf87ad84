/*
 * Declares an empty final utility class with no members.
 */
package com.brivatia.common.utils;

public final class EmptyUtils {

}
