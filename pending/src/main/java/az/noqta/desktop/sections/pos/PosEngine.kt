package az.noqta.desktop.sections.pos

/** Xüsusi “qrup”: biznes nahar. */
const val LUNCH_KEY = "__lunch"

/** Xüsusi “qrup”: kombo siyahısı. */
const val COMBO_KEY = "__combo"

const val SIZE_SET = -1 // xüsusi marker dəyəri
