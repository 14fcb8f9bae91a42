/*
 * Lets fragments refresh themselves when demo data is added or cleared.
 */
package com.evvivan.warranty.ui.widget

/** Fragment 实现此接口后，演示数据增删时可统一刷新 */
interface DemoRefreshable {
    fun refreshForDemoChange()
}
