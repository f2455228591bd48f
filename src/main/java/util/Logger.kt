/*
 * Routes SDK logging through a replaceable delegate. Assigning null to delegate makes every call a
 * no-op.
 */
package util

import android.util.Log

/** The SDK's logger; a null [delegate] makes it silent. */
object Logger {

    /**
     * Exposed as a plain static field, so Java code can swap or clear it.
     */
    @JvmField
    var delegate: Delegate? = Delegate()

    fun debug(tag: String, msg: String) {
        delegate?.debug(tag, msg)
    }

    fun info(tag: String, msg: String) {
        delegate?.info(tag, msg)
    }

    fun error(tag: String, msg: String, throwable: Throwable?) {
        delegate?.error(tag, msg, throwable)
    }

    /** Writes to android.util.Log. */
    class Delegate {
        fun debug(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        fun info(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        fun error(tag: String, msg: String, throwable: Throwable?) {
            Log.e(tag, msg, throwable)
        }
    }
}
