package com.evvivan.warranty.config

/**
 * 应用配置常量
 */
object AppConfig {
    /** 启动页倒计时秒数 */
    const val SPLASH_COUNTDOWN_SECONDS = 3

    /** 用户协议 */
    const val USER_AGREEMENT_URL = "https://partner.example/agreement/YOUR_APP_ID/user"

    /** 隐私政策 */
    const val PRIVACY_POLICY_URL = "https://partner.example/agreement/YOUR_APP_ID/privacy"

    /** 关于我们 */
    const val ABOUT_US_URL = "https://partner.example/about"

    /** 商务合作 */
    const val BUSINESS_COOPERATION_URL = "https://partner.example/business"

    /** 联系企业（邮箱） */
    const val CONTACT_EMAIL = ""
}
