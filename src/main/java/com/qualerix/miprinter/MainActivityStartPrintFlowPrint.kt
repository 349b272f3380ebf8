/*
 * Sends JPEG bytes to the printer and mirrors its progress on the UI thread. Upload callbacks map
 * bytes sent onto 15–85% of the progress bar and 0.12–0.80 of the printer animation. Phase
 * callbacks replace the detail text and can jump to 92% or 100%. The Int from printJpeg is
 * returned unchanged.
 */
package com.qualerix.miprinter

import kotlin.math.max

internal suspend fun MainActivity.printJpegWithProgress(
    bs: ByteArray,
    seqLabel: String,
    isBatch: Boolean
): Int =
    printerClient.printJpeg(bs, 1, { sent, total ->
        val uploadPct = sent * 100 / max(1, total)
        // Integer math: 50 of 100 sent gives 15 + 35 = 50. max(1, total) avoids division by zero
        // when total is 0.
        val pct = 15 + (sent * 70 / max(1, total))
        // The same share as a float: 50 of 100 gives 0.12 + 0.5 * 0.68 = 0.46.
        val ejectFrac = 0.12f + (sent.toFloat() / max(1, total)) * 0.68f
        runOnUiThread {
            pbPrint.progress = pct.coerceIn(15, 85)
            skeuoPrinterView.setProgress(ejectFrac)
            val prefix = if (seqLabel.isNotEmpty()) "$seqLabel · " else ""
            tvPrintDetail.text = "${prefix}正在把照片发给打印机 · $uploadPct%"
        }
    }, { phase ->
        runOnUiThread {
            val stageText = if (isBatch) "$seqLabel · $phase" else phase
            tvPrintDetail.text = stageText
            if (phase.contains("完成")) {
                pbPrint.progress = 100
                skeuoPrinterView.setProgress(1f)
            } else if (phase.contains("打印") || phase.contains("进纸")) {
                // maxOf keeps the bar from moving backwards once it is past 92.
                pbPrint.progress = maxOf(pbPrint.progress, 92)
                skeuoPrinterView.setProgress(0.92f)
            }
        }
    })
