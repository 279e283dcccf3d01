/*
 * Binds a two-string callback to its arguments; invoke() runs it later.
 */
package app.passport

class CallbackDispatcher (
    private val block: (String?, String?) -> Unit,
    private val first: String?,
    private val second: String?
)
{
    operator fun invoke() {
        block(first, second)
    }
}
