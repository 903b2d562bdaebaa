/*
 * Pay terms with defaults. Construction rejects base days outside 1..31, negative pay, or any rate
 * outside 1..4.
 */
package cn.lannevel.homepayroll

import java.math.BigDecimal

data class PayTerms(
    val name: String = "家政员",
    val pay: BigDecimal = BigDecimal.ZERO,
    val baseDays: Int = 26,
    val extraRate: Int = 1,
    val springRate: Int = 3,
    val statutoryRate: Int = 2,
    val breakRate: Int = 1,
) {
    init {
        require(baseDays in 1..31 && pay.signum() >= 0)
        require(listOf(extraRate, springRate, statutoryRate, breakRate).all { it in 1..4 })
    }
}
