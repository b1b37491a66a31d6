package az.noqta.desktop.sections.pos

/** Yeni xətt üçün kurs. */
internal class NewLineCourse(val title: String, val own: Int?, val set: (Int?) -> Unit)
