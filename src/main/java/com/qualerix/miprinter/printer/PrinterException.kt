package com.qualerix.miprinter.printer

import java.io.IOException

/** 打印机相关异常，向上传递时携带具体原因字符串。 */
class PrinterException(message: String, cause: Throwable? = null) : IOException(message, cause)
