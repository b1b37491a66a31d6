/*
 * Closed set of six variants, each wrapping one Banquet; because the class is sealed, a when over
 * BqDlg can cover every case without an else branch.
 */
package az.noqta.desktop.sections.pos

internal sealed class BqDlg {
    data class Open(val b: Banquet) : BqDlg()
    data class Pay(val b: Banquet) : BqDlg()
    data class Refund(val b: Banquet) : BqDlg()
    data class Edit(val b: Banquet) : BqDlg()
    data class Cancel(val b: Banquet) : BqDlg()
    data class Keep(val b: Banquet) : BqDlg()
}
