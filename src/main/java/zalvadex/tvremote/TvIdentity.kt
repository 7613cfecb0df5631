/*
 * Holds an X.509 certificate together with an X509KeyManager.
 */
package zalvadex.tvremote

import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager

class TvIdentity(val certificate: X509Certificate, val manager: X509KeyManager)
