package az.noqta.desktop.staff.printing

/** One receipt that didn't print: the failed task plus the error. */
class PrintFailure(val task: PrintTask, val error: String)
