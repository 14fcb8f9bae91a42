package com.evvivan.warranty.data.model

/** 品牌客服电话 */
data class ContactBrand(
    val brand: String,
    val phone: String
)
