/*
 * Provides static helpers, all overloads of m, that reach Throwable and AssertionError features
 * through reflection and build immutable lists. No state is shared, and any call order works.
 */
package kotlin

import java.util.ArrayList
import java.util.Collections
import java.util.Objects

object `UByte$0` {
    // Falls back to the message-only constructor if the (String, Throwable) one can't be used.
    @JvmStatic
    fun m(message: String?, cause: Throwable?): AssertionError {
        // Only Exception subclasses are caught, so an Error thrown during reflection still
        // propagates.
        return try {
            (AssertionError::class.java.getDeclaredConstructor(
                String::class.java, Throwable::class.java
            ).newInstance(message, cause))
        } catch (ex: java.lang.Exception) {
            AssertionError(message)
        }
    }

    @JvmStatic
    fun m(o: Any?): List<Any?> {
        // The array argument resolves to the Array overload below, which is more specific than
        // Any?, so this does not recurse.
        return m(arrayOf(o))
    }

    @JvmStatic
    fun m(os: Array<Any?>): List<Any?> {
        val list: ArrayList<Any?> = ArrayList<Any?>(os.size)
        for (o in os) {
            // A null element throws NullPointerException, so the returned list never holds null.
            list.add(Objects.requireNonNull(o))
        }
        return Collections.unmodifiableList(list)
    }

    // Failures are ignored.
    @JvmStatic
    fun m(throwable: Throwable?, suppressed: Throwable?) {
        // A null throwable makes invoke throw NullPointerException, which the catch swallows.
        try {
            (Throwable::class.java.getDeclaredMethod(
                "addSuppressed",
                Throwable::class.java
            ).invoke(throwable, suppressed))
        } catch (ex: java.lang.Exception) {
        }
    }

    // Returns an empty array if the suppressed exceptions can't be read.
    @JvmStatic
    fun m(throwable: Throwable?): Array<Throwable?>? {
        // A null throwable also ends in the catch and yields the empty array.
        return try {
            (Throwable::class.java.getDeclaredMethod("getSuppressed").invoke(throwable) as Array<Throwable?>?)
        } catch (ex: java.lang.Exception) {
            arrayOf()
        }
    }
}
