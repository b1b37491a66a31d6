/*
 * Orders map entries by their String values in natural order through compareValues, ignoring the
 * keys, which may be null.
 */
package az.noqta.desktop.sections.access

class AuditScreenAuditScreenInvokeLambdaInlinedSortedByClosure3x17x1<T> : Comparator<Map.Entry<String?, String>> {
    override fun compare(
        a: Map.Entry<String?, String>,
        b: Map.Entry<String?, String>,
    ): Int {
        return compareValues(a.value, b.value)
    }
}
