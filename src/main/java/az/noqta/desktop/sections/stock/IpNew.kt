package az.noqta.desktop.sections.stock

/** Yeni yaradılacaq inqrediyent. */
data class IpNew(val name: String, val unit: String, val packName: String, val packQty: Double, val factor: Double)
