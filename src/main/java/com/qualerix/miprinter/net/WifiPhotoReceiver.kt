/*
 * Runs a small HTTP server that serves an upload page on any GET and accepts image uploads on
 * POST. Each upload is saved to a file and reported through onPhotoReceived with its batch
 * position. start() tries to enable Wi‑Fi, binds the ServerSocket, registers a DNS-SD service, and
 * starts an accept thread that gives each connection its own thread running handleClient. The
 * running flag is shared by start, the accept loop and close. close clears that flag, unregisters
 * the service, closes the socket, and turns Wi‑Fi off only if tryEnableWifi turned it on. Request
 * parsing is done by hand: header reading, fixed-length or chunked bodies, and extraction of the
 * first multipart part.
 */
package com.qualerix.miprinter.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives printable images over local Wi‑Fi through a small HTTP server and
 * advertises it via mDNS as `qualerix-printer`.
 */
class WifiPhotoReceiver(
    private val context: Context,
    private val port: Int = 8765,
    private val onPhotoReceived: (File, Int, Int) -> Unit,
    private val onStatus: (String) -> Unit
) : Closeable {

    /**
     * Shared by start, the accept loop and close. Its getAndSet in start stops a second server
     * from starting, and close or the accept loop's finally clears it.
     */
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var nsdManager: NsdManager? = null
    private var regListener: NsdManager.RegistrationListener? = null
    /**
     * Set only when setWifiEnabled(true) reports success, so close never turns off Wi‑Fi that was
     * already on before start.
     */
    private var wifiWasEnabledByUs = false

    val isRunning: Boolean get() = running.get()

    /**
     * Returns false when the service is unavailable or the query throws.
     */
    fun isWifiEnabled(): Boolean {
        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            wm?.isWifiEnabled == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns true if Wi‑Fi is already on or the enable call reports success, and false if the
     * service is missing, the call returns false or anything throws.
     */
    fun tryEnableWifi(): Boolean {
        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return false
            @Suppress("DEPRECATION")
            if (!wm.isWifiEnabled) {
                @Suppress("DEPRECATION")
                val ok = wm.setWifiEnabled(true)
                if (ok) wifiWasEnabledByUs = true
                ok
            } else true
        } catch (_: Exception) {
            false
        }
    }

    fun tryDisableWifiIfEnabledByUs() {
        if (!wifiWasEnabledByUs) return
        // The flag is cleared before the call, so repeated close() calls disable Wi‑Fi at most
        // once, even if the call throws.
        wifiWasEnabledByUs = false
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            wm?.setWifiEnabled(false)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of the first up, non-loopback interface, in the
     * order the system lists them. No interface type is checked, and any exception gives null.
     */
    fun getLocalIpv4(): String? {
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) return addr.hostAddress
                }
            }
        } catch (_: Exception) {
        }
        return null
    }

    fun start() {
        // If the flag was already true, the server is running and the call returns at once.
        if (running.getAndSet(true)) return
        // The result is ignored, so the server still starts when Wi‑Fi could not be enabled.
        tryEnableWifi()

        val ss = try {
            ServerSocket(port).apply { reuseAddress = true }
        } catch (e: Exception) {
            // Resetting the flag lets a later start() retry after a failed bind, and the exception
            // still reaches the caller.
            running.set(false)
            throw e
        }
        serverSocket = ss
        registerMdns()

        // Each accepted socket gets its own thread, so a slow upload does not block other clients.
        // The loop thread is a daemon, so it does not keep the process alive.
        acceptThread = Thread({
            try {
                while (running.get()) {
                    val client = ss.accept()
                    Thread({
                        try {
                            handleClient(client)
                        } catch (t: Exception) {
                            Log.d(TAG, "HTTP client finished: ${t.message}")
                        }
                    }, "QualerixHttpClient").start()
                }
            } catch (e: Exception) {
                // close() clears running before closing the socket, so the exception thrown out of
                // accept is then not logged. Only failures while still running produce a warning.
                if (running.get()) Log.w(TAG, "HTTP receiver stopped: ${e.message}")
            } finally {
                // Clearing the flag here makes isRunning report false even when the loop dies from
                // its own error.
                running.set(false)
            }
        }, "QualerixWifiReceiver").apply { isDaemon = true; start() }

        val ip = getLocalIpv4()
        val addrStr = if (ip != null) "http://$ip:$port/print" else "http://qualerix-printer.local:$port/print"
        onStatus("收图服务已就绪: $addrStr")
    }

    private fun registerMdns() {
        try {
            // Returns silently when the service is unavailable. Only a successful registration is
            // logged, and the failure callbacks do nothing.
            val mgr = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
            val info = NsdServiceInfo().apply {
                serviceName = SERVICE_NAME
                serviceType = SERVICE_TYPE
                setPort(port)
            }
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(si: NsdServiceInfo) {
                    Log.i(TAG, "mDNS registered: ${si.serviceName}.local:$port")
                }
                override fun onRegistrationFailed(si: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceUnregistered(si: NsdServiceInfo) {}
                override fun onUnregistrationFailed(si: NsdServiceInfo, errorCode: Int) {}
            }
            mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            // Stored only after registerService returns without throwing, so close() unregisters
            // only a listener that was actually passed in.
            nsdManager = mgr
            regListener = listener
        } catch (e: Exception) {
            Log.w(TAG, "mDNS register skipped: ${e.message}")
        }
    }

    /**
     * Handles one request per connection, and `use` closes the socket on every return path,
     * including early ones with no response.
     */
    private fun handleClient(socket: Socket) {
        socket.use { s ->
            s.soTimeout = 15_000
            // The 15‑second read timeout makes a stalled read throw. The client thread catches
            // that exception and logs it.
            val input = BufferedInputStream(s.getInputStream())
            val output = s.getOutputStream()

            // Null when the stream ends first or the header passes 32,768 bytes, and the
            // connection is then closed without a reply.
            val headerBytes = readUntilHeaderEnd(input) ?: return
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail on arbitrary header
            // bytes.
            val headerText = String(headerBytes, Charsets.ISO_8859_1)
            // The trailing CRLFCRLF leaves empty entries at the end, and the idx > 0 check below
            // skips them.
            val lines = headerText.split("\r\n")
            val request = lines.firstOrNull() ?: return
            val parts = request.split(" ")
            val method = parts.getOrNull(0)?.uppercase(Locale.US) ?: return
            // The path keeps its query string, which the POST branch parses later.
            val path = parts.getOrNull(1) ?: "/"

            // Names are lowercased so lookups ignore case. A repeated header keeps its last value.
            val headers = mutableMapOf<String, String>()
            for (i in 1 until lines.size) {
                val idx = lines[i].indexOf(':')
                if (idx > 0) {
                    headers[lines[i].substring(0, idx).trim().lowercase(Locale.US)] =
                        lines[i].substring(idx + 1).trim()
                }
            }

            // 任意 GET → 手机传图网页
            if (method == "GET") {
                // Every GET gets the same page, whatever its path.
                val html = buildMobileUploadHtml()
                writeHttpResponse(output, 200, "text/html; charset=utf-8", html)
                return
            }

            if (method == "POST") {
                // The interim 100 Continue goes out before the body is read, so clients that wait
                // for it start sending.
                val expect = headers["expect"] ?: ""
                if (expect.contains("100-continue", ignoreCase = true)) {
                    output.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
                    output.flush()
                }

                val isChunked = (headers["transfer-encoding"] ?: "").contains("chunked", ignoreCase = true)
                // A missing or non-numeric Content-Length becomes 0, which the non-chunked branch
                // rejects.
                val contentLength = headers["content-length"]?.toIntOrNull() ?: 0

                // 批量参数：/print?batch=3&index=1（不带则按单张兼容）
                val query = path.substringAfter('?', "")
                // For "/print?batch=3&index=5", batchTotal is 3 and index is coerced down to 3.
                // batch=25 becomes 10, and a missing key becomes 1.
                val batchTotal = parseQueryInt(query, "batch", 1).coerceIn(1, 10)
                val batchIndex = parseQueryInt(query, "index", 1).coerceIn(1, batchTotal)

                Log.i(TAG, "HTTP POST $path length=$contentLength chunked=$isChunked batch=$batchIndex/$batchTotal")

                val body: ByteArray = if (isChunked) {
                    // Null means a malformed chunk size line or a total over MAX_UPLOAD_BYTES.
                    readChunkedBody(input) ?: run {
                        writeHttpResponse(output, 400, "application/json", """{"ok":false,"error":"invalid_length"}""")
                        return
                    }
                } else {
                    // Only lengths from 1 byte to 20 MiB are read.
                    if (contentLength !in 1..MAX_UPLOAD_BYTES) {
                        writeHttpResponse(output, 400, "application/json", """{"ok":false,"error":"invalid_length"}""")
                        return
                    }
                    // The result may be shorter than contentLength if the stream ends early. Only
                    // the 512-byte minimum below checks it.
                    readExact(input, contentLength)
                }

                val contentType = headers["content-type"] ?: ""
                val imageBytes = extractImageBytes(body, contentType)
                // Anything under 512 bytes counts as no image. The bytes are not checked for any
                // image format.
                if (imageBytes.size < 512) {
                    writeHttpResponse(output, 400, "application/json", """{"ok":false,"error":"no_image"}""")
                    return
                }

                val saved = saveReceivedPhoto(imageBytes)
                Log.i(TAG, "HTTP POST saved ${saved.name} (${imageBytes.size} bytes)")
                // The reply is written before the callback, so the client gets its answer even if
                // the callback is slow or throws.
                writeHttpResponse(output, 200, "application/json",
                    """{"ok":true,"file":"${saved.name}","bytes":${imageBytes.size},"batchIndex":$batchIndex,"batchTotal":$batchTotal}""")
                // Runs on the per-connection client thread, not on the thread that called start().
                onPhotoReceived(saved, batchIndex, batchTotal)
                return
            }

            // Any method other than GET or POST gets 405.
            writeHttpResponse(output, 405, "text/plain", "Method Not Allowed")
        }
    }

    /**
     * The first pair whose key matches exactly wins, with no URL decoding. A non-integer value
     * gives the default, so "batch=abc" yields default.
     */
    private fun parseQueryInt(query: String, key: String, default: Int): Int {
        if (query.isBlank()) return default
        query.split('&').forEach { pair ->
            val idx = pair.indexOf('=')
            if (idx > 0 && pair.substring(0, idx) == key) {
                return pair.substring(idx + 1).toIntOrNull() ?: default
            }
        }
        return default
    }

    /**
     * The page lets the user pick up to 10 images and POSTs them one by one to
     * /print?batch=N&index=i, using each file's type. This matches the query parsing and the cap
     * of 10 in handleClient. It stops at the first non-OK response.
     */
    private fun buildMobileUploadHtml(): String {
        return """<!doctype html>
<html lang="zh-CN">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<meta name="apple-mobile-web-app-capable" content="yes">
<meta name="apple-mobile-web-app-title" content="米家直印">
<title>米家直印 · 手机传图</title>
<style>
  *{box-sizing:border-box;margin:0;padding:0}
  body{background:#0b1115;color:#eef6f1;font-family:-apple-system,BlinkMacSystemFont,"PingFang SC","HarmonyOS Sans","Microsoft YaHei",sans-serif;min-height:100vh;display:flex;flex-direction:column;align-items:center;padding:24px 18px}
  .card{width:100%;max-width:420px;background:#131d24;border:1px solid #224436;border-radius:20px;padding:24px 20px;text-align:center;box-shadow:0 12px 32px rgba(0,0,0,.4)}
  h1{font-size:22px;color:#78f7aa;margin-bottom:6px}
  .sub{font-size:14px;color:#9cc2dd;margin-bottom:20px;line-height:1.5}
  .pick-box{display:flex;flex-direction:column;align-items:center;justify-content:center;border:2px dashed #358a58;border-radius:16px;padding:28px 16px;background:#0d171d;cursor:pointer;transition:.2s}
  .pick-box:active{transform:scale(.98);border-color:#78f7aa}
  .pick-icon{font-size:38px;margin-bottom:8px}
  .pick-txt{font-size:17px;font-weight:700;color:#eef6f1}
  .pick-hint{font-size:13px;color:#7da690;margin-top:4px}
  input[type=file]{display:none}
  .thumbs{display:flex;flex-wrap:wrap;gap:8px;justify-content:center;margin-top:16px}
  .thumbs img{width:72px;height:72px;object-fit:cover;border-radius:10px;border:1.5px solid #358a58}
  .btn{width:100%;margin-top:20px;padding:16px;border:none;border-radius:14px;font-size:18px;font-weight:700;background:#4ae889;color:#062111;cursor:pointer;transition:.15s}
  .btn:disabled{background:#24382d;color:#688574;cursor:not-allowed}
  .btn:active:not(:disabled){transform:scale(.98)}
  .status{margin-top:16px;font-size:15px;min-height:22px;color:#78f7aa;line-height:1.5}
  .bar-wrap{width:100%;height:8px;background:#1d2f27;border-radius:6px;overflow:hidden;margin-top:10px;display:none}
  .bar{height:100%;width:0%;background:#4ae889;transition:width .25s}
  .tip{margin-top:18px;font-size:12px;color:#7e98a8;line-height:1.6}
</style>
</head>
<body>
  <div class="card">
    <h1>米家直印 · 手机传图</h1>
    <div class="sub">支持 iPhone / 安卓 / 鸿蒙<br>选好照片后，眼镜会自动高清打印</div>
    <label class="pick-box" for="fileInput">
      <div class="pick-icon">🖼️</div>
      <div class="pick-txt" id="pickTxt">点这里从相册选照片</div>
      <div class="pick-hint">支持一次选 1 张或多张连打（最多 10 张）</div>
    </label>
    <input id="fileInput" type="file" accept="image/*" multiple>
    <div class="thumbs" id="thumbs"></div>
    <button class="btn" id="sendBtn" disabled>请先选择照片</button>
    <div class="bar-wrap" id="barWrap"><div class="bar" id="bar"></div></div>
    <div class="status" id="status"></div>
    <div class="tip">小贴士：点击浏览器菜单「添加到主屏幕」，<br>以后直接点手机桌面图标就能传图，连码都不用扫！</div>
  </div>
  <script>
    const inp=document.getElementById('fileInput'), thumbs=document.getElementById('thumbs'),
          btn=document.getElementById('sendBtn'), st=document.getElementById('status'),
          barWrap=document.getElementById('barWrap'), bar=document.getElementById('bar'),
          pickTxt=document.getElementById('pickTxt');
    let files=[];
    inp.addEventListener('change',()=>{
      files=Array.from(inp.files||[]).slice(0,10);
      thumbs.innerHTML='';
      files.forEach(f=>{
        const img=document.createElement('img');
        img.src=URL.createObjectURL(f);
        thumbs.appendChild(img);
      });
      if(files.length>0){
        pickTxt.textContent='已选 '+files.length+' 张照片（点此重选）';
        btn.disabled=false;
        btn.textContent=files.length>1?'发给眼镜连打（'+files.length+'张）':'发给眼镜打印';
        st.textContent='';
      }else{
        pickTxt.textContent='点这里从相册选照片';
        btn.disabled=true;
        btn.textContent='请先选择照片';
      }
    });
    btn.addEventListener('click',async()=>{
      if(!files.length) return;
      btn.disabled=true;
      barWrap.style.display='block';
      bar.style.width='8%';
      try{
        for(let i=0;i<files.length;i++){
          st.textContent='正在发送第 '+(i+1)+' / '+files.length+' 张给眼镜...';
          const res=await fetch('/print?batch='+files.length+'&index='+(i+1),{
            method:'POST',
            headers:{'Content-Type':files[i].type||'application/octet-stream'},
            body:files[i]
          });
          if(!res.ok) throw new Error('发送失败，请确认眼镜还停留在「收图」界面');
          bar.style.width=Math.round(((i+1)/files.length)*100)+'%';
        }
        st.textContent='✓ 已发给眼镜！米家 1S 马上开始打印啦！';
        btn.textContent='继续选照片打印';
        btn.disabled=false;
      }catch(e){
        st.textContent='⚠️ '+(e.message||'网络中断，请确认手机与眼镜连在同一热点后重试');
        btn.disabled=false;
      }
    });
  </script>
</body>
</html>"""
    }

    // state counts how many bytes of the "\r\n\r\n" terminator have been matched
    private fun readUntilHeaderEnd(input: BufferedInputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        var state = 0
        // The 32,768-byte cap counts every header byte, including the terminator.
        while (out.size() < 32_768) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            val expect = when (state) {
                0 -> '\r'.code
                1 -> '\n'.code
                2 -> '\r'.code
                3 -> '\n'.code
                else -> -1
            }
            // A mismatching '\r' restarts at 1 because it can begin a new terminator. In
            // "\r\n\r\r\n\r\n", the second '\r' drops state from 3 to 1, and the following
            // "\n\r\n" reaches 4.
            state = if (b == expect) state + 1 else if (b == '\r'.code) 1 else 0
            if (state == 4) return out.toByteArray()
        }
        return null
    }

    /**
     * Loops because read can return fewer bytes than asked. At end of stream it returns a shorter
     * copy holding what arrived.
     */
    private fun readExact(input: BufferedInputStream, length: Int): ByteArray {
        val buf = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(buf, read, length - read)
            if (n < 0) break
            read += n
        }
        return if (read == length) buf else buf.copyOf(read)
    }

    /**
     * Each chunk is a hex size line, the data, then CRLF, and extensions after ';' are dropped.
     * For example, "1A\r\n" reads 26 bytes. A zero-size chunk ends the body without reading
     * trailers.
     */
    private fun readChunkedBody(input: BufferedInputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        while (out.size() < MAX_UPLOAD_BYTES) {
            val sizeLine = ByteArrayOutputStream()
            var b: Int
            var prev = -1
            while (true) {
                b = input.read()
                // End of stream while reading a size line returns the bytes collected so far
                // rather than null.
                if (b < 0) return out.toByteArray()
                if (prev == '\r'.code && b == '\n'.code) break
                if (b != '\r'.code) sizeLine.write(b)
                prev = b
            }
            val chunkSize = String(sizeLine.toByteArray(), Charsets.ISO_8859_1)
                .substringBefore(';').trim().toIntOrNull(16) ?: return null
            if (chunkSize == 0) break
            // Comparing against the remaining budget, rather than adding to the current size,
            // avoids int overflow. toIntOrNull(16) accepts a sign, so "-1" is caught here.
            if (chunkSize < 0 || chunkSize > MAX_UPLOAD_BYTES - out.size()) return null
            out.write(readExact(input, chunkSize))
            // skip the CRLF that follows each chunk
            input.read(); input.read()
        }
        return out.toByteArray()
    }

    /**
     * Only the first part is taken: the bytes between the first blank line and the first
     * "\r\n--boundary" after it. Any failed step returns the whole body. For "multipart/form-data;
     * boundary=abc", the end marker is "\r\n--abc".
     */
    private fun extractImageBytes(body: ByteArray, contentType: String): ByteArray {
        if (!contentType.contains("multipart/form-data", ignoreCase = true)) return body

        val boundaryRaw = contentType.substringAfter("boundary=", "")
            .substringBefore(';')
            .trim()
        if (boundaryRaw.isBlank()) return body

        val marker = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = indexOfBytes(body, marker, 0)
        if (headerEnd < 0) return body
        val dataStart = headerEnd + 4
        val endMarker = "\r\n--$boundaryRaw".toByteArray(Charsets.ISO_8859_1)
        val dataEnd = indexOfBytes(body, endMarker, dataStart)
        // This covers a missing end marker (-1) and an empty part, and both return the body
        // unchanged.
        if (dataEnd <= dataStart) return body
        return body.copyOfRange(dataStart, dataEnd)
    }

    /**
     * Brute-force search from fromIndex. When the needle is longer than what remains, the range is
     * empty and the result is -1.
     */
    private fun indexOfBytes(haystack: ByteArray, needle: ByteArray, fromIndex: Int): Int {
        outer@ for (i in fromIndex..haystack.size - needle.size) {
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) continue@outer
            }
            return i
        }
        return -1
    }

    private fun saveReceivedPhoto(bytes: ByteArray): File {
        // Uses the app's external Pictures directory, or a "received" folder in the cache
        // directory when external storage is unavailable.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(context.cacheDir, "received")
        if (!dir.exists()) dir.mkdirs()
        // The file name comes from local time down to milliseconds, and the .jpg extension is
        // fixed whatever the uploaded format.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        val file = File(dir, "QUALERIX_AI_$ts.jpg")
        file.writeBytes(bytes)
        return file
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count, which matters for the
     * non-ASCII upload page. Connection: close matches handleClient closing the socket after each
     * reply.
     */
    private fun writeHttpResponse(out: OutputStream, code: Int, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val header = "HTTP/1.1 $code OK\r\n" +
                "Content-Type: $contentType\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n"
        out.write(header.toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    /**
     * The flag is cleared first, so the exception from the unblocked accept is not logged as a
     * warning. Closing the server socket is what ends the blocked accept. A second call finds null
     * fields and a cleared Wi‑Fi flag, so it does nothing more.
     */
    override fun close() {
        running.set(false)
        try {
            regListener?.let { nsdManager?.unregisterService(it) }
        } catch (_: Exception) {
        }
        regListener = null
        nsdManager = null
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        acceptThread?.interrupt()
        acceptThread = null
        tryDisableWifiIfEnabledByUs()
    }

    companion object {
        private const val TAG = "QualerixMiPrinter"
        private const val SERVICE_NAME = "qualerix-printer"
        /**
         * The DNS-SD service type for HTTP over TCP.
         */
        private const val SERVICE_TYPE = "_http._tcp."
        /**
         * 20 MiB, or 20,971,520 bytes, limits both fixed-length and chunked bodies.
         */
        private const val MAX_UPLOAD_BYTES = 20 * 1024 * 1024
    }
}
