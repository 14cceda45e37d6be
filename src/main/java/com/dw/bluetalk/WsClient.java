/*
 * Opens a client WebSocket over plain TCP or TLS, sends the HTTP upgrade request, then reads the
 * response status line and headers. On status 101, the socket and its streams go to a new WsConn,
 * which receives the listener and is started. Any other status, or any exception, closes the
 * socket and fills ConnectResult with a user-facing message taken from the response body's "error"
 * field, friendlyCode or friendly. connectTimeoutMs bounds the dial and every read until the
 * upgrade succeeds.
 */
package com.dw.bluetalk;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Outgoing WebSocket (client) handshake.
 * Both the TCP + TLS dials and the HTTP upgrade read are bounded by the
 * caller's connect timeout.
 *
 * <p>TLS for wss:// and https:// :
 * <ul>
 *   <li>default SSLSocketFactory</li>
 *   <li>SNI = the actual host to dial</li>
 *   <li>the certificate must name that host (HTTPS endpoint identification)</li>
 * </ul>
 *
 * <p>This class holds no state.
 */
public final class WsClient {

    /**
     * conn is non-null only after a 101 response; otherwise error holds the message to show.
     * timeout is set only when no status line arrives at all, since read-timeout exceptions go
     * through friendly instead. httpStatus stays 0 when no code could be parsed.
     */
    public static final class ConnectResult {
        public WsConn conn;
        public String error = "";
        public boolean passwordWrong;
        public boolean timeout;
        public int httpStatus = 0;
        public String serverMessage = "";
    }

    /** Connects to ws://host:port/path and performs the upgrade handshake. */
    public static ConnectResult connect(String url, int connectTimeoutMs,
                                        WsConn.Listener listener) {
        final ConnectResult result = new ConnectResult();
        // The target is computed outside the try block so the catch block can also name it in its
        // message.
        final String target = targetOf(url);
        Socket socket = null;
        try {
            final URI uri = new URI(url);
            final String scheme = uri.getScheme() == null
                    ? "ws" : uri.getScheme().toLowerCase(Locale.US);
            final boolean tls = scheme.equals("wss") || scheme.equals("https");
            final String host = uri.getHost();
            // getPort returns -1 when the URI has no port, so the port defaults to 443 for TLS and
            // 80 otherwise.
            final int port = uri.getPort() > 0
                    ? uri.getPort()
                    : (tls ? 443 : 80);
            String reqPath = uri.getRawPath() == null || uri.getRawPath().length() == 0
                    ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) reqPath += "?" + uri.getRawQuery();

            if (tls) {
                final SSLSocketFactory f =
                        (SSLSocketFactory) SSLSocketFactory.getDefault();
                final SSLSocket ssl = (SSLSocket) f.createSocket();
                // socket is assigned before connect, so the catch block can close it if the dial
                // or the handshake fails.
                socket = ssl;
                ssl.connect(new InetSocketAddress(host, port), connectTimeoutMs);
                // SNI set to the dialed host.
                final SSLParameters p = ssl.getSSLParameters();
                p.setServerNames(Collections.singletonList(
                        new SNIHostName(host)));
                // A certificate that is valid but names another host is refused in the handshake.
                p.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(p);
                ssl.setSoTimeout(connectTimeoutMs); // handshake + first-read bound
                ssl.startHandshake();
            } else {
                final Socket s = new Socket();
                socket = s;
                s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
                s.setSoTimeout(connectTimeoutMs);
            }
            socket.setTcpNoDelay(true);

            final OutputStream out = socket.getOutputStream();
            final BufferedInputStream in = WsConn.buffered(socket.getInputStream());

            // Upgrade request
            final byte[] rnd = new byte[16];
            // The Sec-WebSocket-Key value is 16 random bytes encoded as Base64, the form RFC 6455
            // requires.
            new SecureRandom().nextBytes(rnd);
            final String key = Base64.getEncoder().encodeToString(rnd);
            final StringBuilder sb = new StringBuilder();
            sb.append("GET ").append(reqPath).append(" HTTP/1.1\r\n");
            // The port is left out of Host when it is the scheme default: a wss host on 443 sends
            // "host", while one on 8443 sends "host:8443".
            sb.append("Host: ").append(
                    (port == (tls ? 443 : 80)) ? host : (host + ":" + port)).append("\r\n");
            sb.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
            sb.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
            sb.append("Sec-WebSocket-Version: 13\r\n");
            sb.append("User-Agent: dW_Bluetalk/").append(Protocol.VERSION).append("\r\n");
            sb.append("\r\n");
            out.write(sb.toString().getBytes(Protocol.UTF8));
            out.flush();

            // Status line + headers — bounded by SO_TIMEOUT.
            final String status = WsConn.readLine(in);
            if (status == null) {
                result.error = "서버 응답이 없습니다.";
                result.timeout = true;
                socket.close();
                return result;
            }
            // For "HTTP/1.1 101 Switching Protocols", p0 is 8, p1 is 9 and p2 is 12, giving code
            // "101". With no reason phrase, the code runs to the end of the line. With no space at
            // all, code is "" and httpStatus stays 0.
            int p0 = status.indexOf(' ');
            int p1 = p0 + 1;
            int p2 = status.indexOf(' ', p1);
            final String code = p0 >= 0
                    ? status.substring(p1, p2 > 0 ? p2 : status.length()) : "";
            try { result.httpStatus = Integer.parseInt(code.trim()); } catch (Exception ig) {}
            String contentLengthText = "0";
            String line;
            // Headers are read until a blank line or the end of the stream. Only Content-Length is
            // kept, and if it repeats, the last value wins.
            while ((line = WsConn.readLine(in)) != null && line.length() > 0) {
                final int colon = line.indexOf(':');
                if (colon > 0
                        && line.substring(0, colon).trim()
                                .equalsIgnoreCase("Content-Length")) {
                    contentLengthText = line.substring(colon + 1).trim();
                }
            }

            if (result.httpStatus == 101) {
                // The socket now stays open for its whole session, and keeping the handshake
                // timeout would make reads on an idle connection fail after connectTimeoutMs.
                socket.setSoTimeout(0); // read timeout lifted on success.
                final WsConn conn = new WsConn(socket, in, out);
                conn.listener = listener;
                conn.start();
                result.conn = conn;
                return result;
            }

            // Failed upgrade — read the reason body.
            int contentLength;
            try {
                contentLength = Integer.parseInt(contentLengthText);
            } catch (Exception ig) {
                contentLength = 0;
            }
            // The body is read only when 0 < length < 8192. A short read stops early and keeps the
            // bytes received so far.
            if (contentLength > 0 && contentLength < 8192) {
                final byte[] buf = new byte[contentLength];
                int got = 0;
                while (got < contentLength) {
                    final int n = in.read(buf, got, contentLength - got);
                    if (n <= 0) break;
                    got += n;
                }
                result.serverMessage = new String(buf, 0, got, Protocol.UTF8);
            }
            // A JSON body with an "error" field supplies the shown text; otherwise friendlyCode
            // builds it. A 403 sets passwordWrong whichever text is chosen.
            final Map<String, Object> resp = Json.parseObject(result.serverMessage);
            final String err = resp != null ? Json.str(resp, "error", "") : "";
            if (result.httpStatus == 403) result.passwordWrong = true;
            result.error = err.length() > 0
                    ? err
                    : friendlyCode(result.httpStatus, target);
            // Only a 101 hands the socket on, so a refused upgrade closes it here.
            socket.close();
            return result;
        } catch (Exception e) {
            // Socket closed for any exception.
            result.error = friendly(e, target);
            if (socket != null) { try { socket.close(); } catch (Exception ig) {} }
            return result;
        }
    }

    /**
     * Maps 403, 400, 404 and 503 to fixed Korean messages. Any other code, including 0 when the
     * status was unreadable, gets a message that names the target and the code.
     */
    private static String friendlyCode(int code, String target) {
        if (code == 403) return "비밀번호가 맞지 않습니다. 방 아이디와 비밀번호를 확인해 주세요.";
        if (code == 400) return "입력한 내용을 다시 확인해 주세요.";
        if (code == 404) return "서버 주소가 맞지 않습니다. 서버 주소를 확인해 주세요.";
        if (code == 503) return "지금 접속자가 많습니다. 잠시 뒤 다시 시도해 주세요.";
        return target + " 서버가 연결을 받아 주지 않았습니다 (HTTP " + code + ")";
    }

    /**
     * Returns "host:port" when the URL gives a port, the bare host otherwise, and "" when the URL
     * does not parse or has no host.
     */
    public static String targetOf(String url) {
        try {
            final URI uri = new URI(url);
            final String host = uri.getHost();
            final int port = uri.getPort();
            return host == null ? "" : (port > 0 ? host + ":" + port : host);
        } catch (Exception e) {
            return "";
        }
    }

    /** Turns an exception into a user-facing Korean message. */
    public static String friendly(Exception e, String target) {
        // Matches on the simple class name, and the order of the checks matters.
        // SocketTimeoutException also contains "Socket", so it must be tested before the generic
        // Socket/EOF case. Any name containing "Connect" is caught before the SSL tests. The final
        // fallback shows the exception message, or the class name when the message is null.
        final String name = e.getClass().getSimpleName();
        final String msg = e.getMessage() == null ? name : e.getMessage();
        final String t = target == null || target.length() == 0
                ? "" : target + " ";
        if (name.contains("NetworkOnMainThread")) return t + "앱 내부 오류입니다. 잠시 뒤 다시 시도해 주세요.";
        if (name.contains("UnknownHost")) return t + "주소를 찾을 수 없습니다. 서버 주소를 확인해 주세요.";
        if (name.contains("SocketTimeout")) return t + "응답이 없습니다(시간 초과). 서버가 잠들어 있으면 20~30초 뒤 다시 붙습니다.";
        if (name.contains("ConnectException") || name.contains("Connect"))
            return t + "에 연결할 수 없습니다. 서버 주소와 인터넷 연결을 확인해 주세요.";
        if (name.contains("SSL") || name.contains("Certificate"))
            return t + "보안 연결에 실패했습니다(인증서). 잠시 뒤 다시 시도해 주세요.";
        if (name.contains("Socket") || name.contains("EOF"))
            return t + "연결이 끊어졌습니다. 다시 연결합니다.";
        return t + "연결 실패: " + msg;
    }
}
