package com.qualerix.miprinter.printer

/**
 * 当前已连接打印机所用的协议模式。
 */
enum class ProtocolMode(val label: String) {
    /** 自动适配 */
    AUTO("自动适配（推荐）"),
    /** 米家 1S 直连 */
    BLE_1S("米家 1S 直连"),
    /** 米家 Pro 兼容：DH 交换 + AES 加密 */
    DH_AES("米家 Pro 兼容"),
    /** 米家 1代兼容：RC4 加密 */
    MIJIA_RC4("米家 1代兼容"),
    /** 通用直连 */
    PLAIN("通用直连");
}
