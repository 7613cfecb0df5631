/*
 * Robolectric runner for every test and for the start: installs the stand-ins that a device has
 * and Robolectric lacks (the AndroidKeyStore provider) before the app is created.
 */
package zalvadex.stubs

import org.robolectric.RobolectricTestRunner

class StandInRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreStandIn.install()
    }
}
