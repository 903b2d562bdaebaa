/*
 * Two pay-period modes, each with a display label.
 */
package cn.lannevel.homepayroll

enum class PayMode(val label: String) {
    MONTHLY("自然月"),
    CYCLE("满 26 天")
}
