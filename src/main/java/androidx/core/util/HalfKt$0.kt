/*
 * Declares one empty class with no fields or methods.
 */
package androidx.core.util

class `HalfKt$0`
