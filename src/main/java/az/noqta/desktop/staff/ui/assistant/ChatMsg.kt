package az.noqta.desktop.staff.ui.assistant

/** UI-da göstərilən çat mesajı. [kind] mesajın növünü müəyyən edir;
 *  default [Kind.NORMAL]. */
data class ChatMsg(
    val id: Long,
    val fromUser: Boolean,
    val text: String,
    val kind: Kind = Kind.NORMAL,
)
