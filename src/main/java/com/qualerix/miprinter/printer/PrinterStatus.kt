package com.qualerix.miprinter.printer

/**
 * 米家照片打印机当前状态。
 *
 * category 取值：
 * - "idle"        : 待机
 * - "processing"  : 处理中（具体由 subCategory 区分）
 * - "error"       : 错误，errorMessage 包含说明
 *
 * subCategory 取值：
 * - "init" / "idle" 待机
 * - "downloading" 接收图片数据
 * - "decoding"    解码图片
 * - "pre_heat"    热敏打印头升温
 * - "smart_sheet" 校准卡走纸
 * - "printing"    打印中
 * - "load_paper"  进纸
 * - "finished"    完成
 *
 * timeLeftMs 为打印机上报的剩余时间（毫秒），可空。
 */
data class PrinterStatus(
    val connected: Boolean = false,
    val battery: Int? = null,
    val category: String = "",
    val subCategory: String = "",
    val errorCode: Int = 0,
    val errorMessage: String = "",
    val timeLeftMs: Long? = null,
    val fwVersion: String = "",
    val activeMode: ProtocolMode? = null
) {
    /** 人类可读的阶段文字，用于 UI。 */
    fun phaseLabel(): String {
        // 先按 subCategory 识别，未命中再按 category，最后按连接状态兜底
        return when (subCategory.lowercase()) {
            "init" -> "待机就绪"
            "smart_sheet" -> "正在走校准卡 (蓝卡)..."
            "load_paper" -> "正在进纸..."
            "decoding" -> "打印机解析照片中..."
            "pre_heat" -> "热敏打印头预热中..."
            "downloading" -> "正在接收照片..."
            "printing" -> "正在打印出纸..."
            "finished" -> "打印完成!"
            "idle" -> "待机就绪"
            else -> when (category.lowercase()) {
                "idle" -> "待机就绪"
                "error" -> errorMessage.ifBlank { "打印机异常 ($errorCode)" }
                "processing" -> "正在打印处理..."
                else -> if (connected) "已连接" else "未连接"
            }
        }
    }
}
