/*
 * An IOException that carries a user-facing message and an unreachable flag.
 */
package zalvadex.tvremote

import java.io.IOException

class TvException(val displayMessage: String, val unreachable: Boolean = false) : IOException(displayMessage)
