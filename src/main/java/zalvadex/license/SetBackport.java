/*
 * Wraps Set.of for two, five or six elements and returns raw Sets. Set.of throws on null or
 * duplicate elements.
 */
package zalvadex.license;

import java.util.Set;

final class SetBackport {
    private SetBackport() { }
    static Set setOf(Object first, Object second) { return Set.of(first, second); }
    static Set setOf(Object one, Object two, Object three, Object four, Object five) { return Set.of(one, two, three, four, five); }
    static Set setOf(Object one, Object two, Object three, Object four, Object five, Object six) { return Set.of(one, two, three, four, five, six); }
}
