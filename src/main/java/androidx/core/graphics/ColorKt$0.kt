/*
 * Declares one empty class with no members or behavior.
 */
package androidx.core.graphics

class `ColorKt$0`
