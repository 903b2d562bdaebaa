package cn.lannevel.homepayroll

import java.time.LocalDate

/** 满 26 天结算：起始日、工资标准和已付的各期。 */
data class Cycle(
    val start: LocalDate,
    val terms: PayTerms,
    val payments: List<Payment> = emptyList()
) {
    /** The day after the last paid period, or start before any payment. */
    val nextStart: LocalDate
        get() = payments.lastOrNull()?.period?.end?.plusDays(1) ?: start
}
