/*
 * Uploads a local file to Google Drive through the resumable upload protocol, sending a bearer
 * access token on every request. upload first resolves a folder id with ensureFolder, which lists
 * matching folders and creates one if none is found, and hands that id to uploadInto. uploadInto
 * opens a session with startSession, streams the file with sendChunks, reads the id and links from
 * the final JSON, and then calls shareAnyone. Plain API calls go through request, which retries on
 * its own, while chunk PUTs keep a separate retry count. Failures come back as empty strings or
 * null, which uploadInto turns into a Result carrying an error message.
 */
package com.dw.bluetalk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** 로컬 파일을 OAuth access token 으로 Drive 폴더에 재개 업로드한다. */
public final class DriveUpload {

    /** 업로드 진척을 폴링 없이 콜백으로 넘긴다. */
    public interface Progress {
        /** 전체 대비 퍼센트와, 전송된 바이트, 전체 바이트를 넘긴다. */
        void onProgress(int pct, long sent, long total);
    }

    /** 업로드 결과. ok 가 참이면 공유 링크가 채워진다. */
    public static final class Result {
        /**
         * Set only at the very end of uploadInto, after a file id was returned; while false, error
         * holds the message to show.
         */
        public boolean ok;
        public String fileId = "";
        public String viewUrl = "";
        public String downloadUrl = "";
        public String error = "";
        /**
         * Byte length of the file, filled in once the file check passes, so it stays 0 when the
         * file is missing or empty.
         */
        public long size;
    }

    /**
     * Timeouts applied to every HttpURLConnection in this class: 30 s to connect and 120 s per
     * read.
     */
    private static final int CONNECT_MS = 30000;

    private static final int READ_MS = 120000;

    private DriveUpload() {
    }

    /** 업로드 폴더를 보장한 뒤 file 을 업로드한다. */
    public static Result upload(String baseUrl, String token, File file,
                                String name, String mime, Progress prog) {
        // ensureFolder runs before uploadInto checks the file, and its empty-string failure value
        // is still passed on as the folder id.
        return uploadInto(baseUrl, token, file, name, mime,
                ensureFolder(baseUrl, token), prog);
    }

    /** 지정한 폴더 ID 아래에 file 을 재개 업로드하고 보기/다운로드 링크를 돌려준다. */
    public static Result uploadInto(String baseUrl, String token, File file,
                                    String name, String mime, String folderId,
                                    Progress prog) {
        Result result = new Result();
        // A zero-length file is rejected here; with a total of 0, sendChunks would skip its loop
        // and return null.
        if (file == null || !file.isFile() || file.length() <= 0) {
            result.error = "올릴 파일을 찾지 못했습니다.";
            return result;
        }
        result.size = file.length();

        // The returned session URI is the target of every chunk PUT; an empty value means the POST
        // failed or sent no Location header.
        String sessionUrl = startSession(baseUrl, token, name, mime, folderId, result.size);
        if (sessionUrl.length() == 0) {
            result.error = "드라이브에 올릴 자리를 만들지 못했습니다.";
            return result;
        }

        String createdJson = sendChunks(sessionUrl, token, file, result.size, prog);
        if (createdJson == null) {
            result.error = "드라이브로 올리는 중에 끊겼습니다. 인터넷을 확인하고 다시 시도해 주세요.";
            return result;
        }
        // This is the body of the 2xx response to the last chunk, which describes the created
        // file.
        Map<String, Object> created = Json.parseObject(createdJson);
        String fileId = created == null ? "" : Json.str(created, "id", "");
        if (fileId.length() == 0) {
            result.error = "드라이브가 파일 번호를 주지 않았습니다.";
            return result;
        }
        result.fileId = fileId;
        String view = created == null ? "" : Json.str(created, "webViewLink", "");
        String download = created == null ? "" : Json.str(created, "webContentLink", "");
        // When the response leaves out the links, DrivePlan builds them from the file id instead.
        result.viewUrl = view.length() > 0 ? view : DrivePlan.viewUrl(fileId);
        result.downloadUrl = download.length() > 0 ? download : DrivePlan.downloadUrl(fileId);
        // The boolean from shareAnyone is not consulted, so ok becomes true once a file id exists,
        // whether or not the permission was added.
        shareAnyone(baseUrl, token, fileId);
        result.ok = true;
        return result;
    }

    /** BlueTalk 폴더를 찾아 없으면 만들고 그 ID 를 돌려준다. 실패하면 빈 문자열이다. */
    public static String ensureFolder(String baseUrl, String token) {
        // Listing comes first so repeated uploads reuse an existing folder; a failed request, an
        // unparsable body or an empty list falls through to creating a new one.
        String listed = request("GET", baseUrl + DrivePlan.folderQuery(),
                token, null, null, false);
        if (listed != null) {
            Map<String, Object> obj = Json.parseObject(listed);
            Object files = obj == null ? null : obj.get("files");
            if (files instanceof List) {
                List<?> arr = (List<?>) files;
                if (arr.size() > 0) {
                    // When several folders are returned, only the first one is used.
                    Map<String, Object> first = Msg.asMap(arr.get(0));
                    String id = first == null ? "" : Json.str(first, "id", "");
                    if (id.length() > 0) {
                        return id;
                    }
                }
            }
        }

        // The folder name is escaped before it is placed inside the JSON string literal.
        String body = "{\"name\":\"" + DrivePlan.esc(DrivePlan.FOLDER)
                + "\",\"mimeType\":\"application/vnd.google-apps.folder\"}";
        String created = request("POST", baseUrl + "/drive/v3/files?fields=id,name",
                token, body, "application/json", false);
        if (created == null) {
            return "";
        }
        Map<String, Object> obj = Json.parseObject(created);
        return obj == null ? "" : Json.str(obj, "id", "");
    }

    /** resumable 세션을 열고 세션 Location URI 를 돌려준다. 실패하면 빈 문자열이다. */
    public static String startSession(String baseUrl, String token, String name,
                                      String mime, String folderId, long size) {
        try {
            URL url = new URL(baseUrl + DrivePlan.initUrl());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try {
                c.setRequestMethod("POST");
                c.setConnectTimeout(CONNECT_MS);
                c.setReadTimeout(READ_MS);
                c.setDoOutput(true);
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // These two headers announce the media type and total byte count of the upload to
                // come, while the POST body carries only the metadata JSON.
                c.setRequestProperty("X-Upload-Content-Type",
                        mime == null || mime.length() == 0 ? "application/octet-stream" : mime);
                c.setRequestProperty("X-Upload-Content-Length", String.valueOf(size));

                byte[] data = DrivePlan.initBody(name, mime, folderId).getBytes(Protocol.UTF8);
                // Fixed-length streaming sends a Content-Length header and streams the body
                // instead of buffering it.
                c.setFixedLengthStreamingMode(data.length);

                OutputStream out = c.getOutputStream();
                out.write(data);
                out.flush();
                out.close();

                int code = c.getResponseCode();
                // Any non-2xx status closes the error body and reports failure as an empty string.
                if (code / 100 != 2) {
                    readQuietly(c);
                    return "";
                }
                String location = c.getHeaderField("Location");
                return location == null ? "" : location.trim();
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            // Malformed URLs and I/O errors map to the same empty-string failure.
            return "";
        }
    }

    /** 파일을 조각으로 올리다가 끝나면 마지막 응답 JSON 을, 포기하면 null 을 돌려준다. */
    public static String sendChunks(String sessionUrl, String token, File file,
                                    long total, Progress prog) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // 한 조각당 8 MiB
            byte[] buf = new byte[DrivePlan.CHUNK];
            // offset is the first byte the server has not yet confirmed; it moves only on a 308 or
            // a 2xx response.
            long offset = 0;
            String doneJson = null;
            int retry = 0;
            while (offset < total) {
                // end is inclusive, so want = end - offset + 1; for example, offset 0 and end
                // 8388607 give 8388608 bytes.
                long end = DrivePlan.chunkEnd(offset, total);
                int want = (int) (end - offset + 1);

                // Seeking the channel on every pass lets a retry, or an offset reported by the
                // server, reread from the right place instead of continuing after the previous
                // read.
                in.getChannel().position(offset);
                int readTotal = 0;
                // read may return fewer bytes than asked for, so this loops until the chunk is
                // full or the file ends.
                while (readTotal < want) {
                    int n = in.read(buf, readTotal, want - readTotal);
                    if (n <= 0) {
                        break;
                    }
                    readTotal += n;
                }
                // If nothing is left to read, the loop ends and doneJson stays null unless a 2xx
                // has already arrived.
                if (readTotal <= 0) {
                    break;
                }

                HttpURLConnection c = null;
                boolean okPart = false;
                try {
                    URL url = new URL(sessionUrl);
                    c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("PUT");
                    c.setConnectTimeout(CONNECT_MS);
                    c.setReadTimeout(READ_MS);
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(readTotal);
                    c.setRequestProperty("Authorization", "Bearer " + token);
                    c.setRequestProperty("Content-Type", "application/octet-stream");
                    // The range covers only the bytes actually read, from offset to offset +
                    // readTotal - 1 out of total.
                    c.setRequestProperty("Content-Range",
                            DrivePlan.contentRange(offset, offset + readTotal - 1, total));

                    OutputStream out = c.getOutputStream();
                    out.write(buf, 0, readTotal);
                    out.flush();
                    out.close();

                    int code = c.getResponseCode();
                    String body = readText(c);

                    if (code == 308) {
                        // Resume Incomplete: 서버가 받은 만큼부터 이어서 보낸다
                        long next = ackBytes(body);
                        // If the 308 body has no parsable range, the whole chunk is assumed to
                        // have been received.
                        if (next > 0) {
                            offset = next;
                        } else {
                            offset += readTotal;
                        }
                        // A successful chunk resets the retry budget, so the limit counts
                        // consecutive failures only.
                        retry = 0;
                        okPart = true;
                    } else if (code / 100 == 2) {
                        doneJson = body;
                        offset = total;
                        okPart = true;
                    }
                } catch (Exception e) {
                    okPart = false;
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }

                // Any other status, or an exception, retries the same offset after waiting 600,
                // 1200 and then 1800 ms; a fourth consecutive failure gives up with null.
                if (!okPart) {
                    retry++;
                    if (retry > 3) {
                        return null;
                    }
                    sleep(retry * 600L);
                    continue;
                }
                // Progress is reported after each accepted chunk, using the offset the server
                // confirmed.
                if (prog != null) {
                    prog.onProgress(DrivePlan.percent(offset, total), offset, total);
                }
            }
            return doneJson;
        } catch (Exception e) {
            // A failure to open or seek the file also yields null.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** 업로드한 파일에 "링크를 아는 모든 사람" 읽기 권한을 붙인다. */
    public static boolean shareAnyone(String baseUrl, String token, String fileId) {
        if (fileId == null || fileId.length() == 0) {
            return false;
        }
        String body = DrivePlan.permissionBody();
        String res = request("POST", baseUrl + DrivePlan.permissionUrl(fileId),
                token, body, "application/json", false);
        // Any 2xx counts as success; request has already retried failures other than 401 and 403.
        return res != null;
    }

    /** "range" 값(bytes=0-N)에서 다음에 보낼 offset(N+1)을 읽어 돌려준다. 없으면 -1 이다. */
    public static long ackBytes(String body) {
        if (body == null) {
            return -1;
        }
        // Parsing uses a string search rather than JSON: for a body containing "range":
        // "bytes=0-8388607", the dash and the quote after '=' enclose 8388607, so 8388608 is
        // returned.
        int key = body.indexOf("\"range\"");
        if (key < 0) {
            return -1;
        }

        int dash = body.indexOf('-', key);
        int equalsSign = body.indexOf('=', key);
        // Missing markers or a non-numeric slice give -1, which sendChunks treats as no
        // acknowledgement.
        if (dash < 0) {
            return -1;
        }
        int quote = body.indexOf('"', equalsSign);
        if (quote < 0) {
            return -1;
        }
        try {
            long lastInclusive = Long.parseLong(body.substring(dash + 1, quote).trim());
            return lastInclusive + 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** token 으로 HTTP 요청을 보내 본문을 돌려준다. 일시 실패는 세 번까지 시도한다. */
    private static String request(String method, String reqUrl, String token, String body,
                                  String contentType, boolean expectEmpty) {

        // Up to three attempts, sleeping 500, 1000 and 1500 ms after each failed one, including
        // the last.
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection c = null;
            try {
                URL url = new URL(reqUrl);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout(CONNECT_MS);
                c.setReadTimeout(READ_MS);
                c.setRequestProperty("Authorization", "Bearer " + token);
                // Only requests with a body switch to output mode; a GET sends headers alone.
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type",
                            contentType == null ? "application/json" : contentType);
                    byte[] data = body.getBytes(Protocol.UTF8);
                    c.setFixedLengthStreamingMode(data.length);
                    OutputStream out = c.getOutputStream();
                    out.write(data);
                    out.flush();
                    out.close();
                }

                int code = c.getResponseCode();
                String text = readText(c);
                // Other non-2xx statuses fall through to the sleep and are retried the same way as
                // exceptions.
                if (code / 100 == 2) {
                    return text;
                }
                if (code == 401 || code == 403) {
                    // 인증 실패는 재시도해도 소용없다
                    return null;
                }

            } catch (Exception e) {

            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            sleep(500L * (attempt + 1));
        }
        return null;
    }

    /** HTTP 본문을 모두 읽어 UTF-8 문자열로 돌려준다. 읽기 실패는 빈 문자열이다. */
    private static String readText(HttpURLConnection c) {
        try {
            InputStream in;
            int code = c.getResponseCode();
            // A 2xx status and a 308 (whose body says what Drive kept) read the input stream, and
            // anything else reads the error stream. The error stream can be null, which yields "".
            if (code / 100 == 2 || code == 308) {
                in = c.getInputStream();
            } else {
                in = c.getErrorStream();
            }
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), Protocol.UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    /** 오류 응답 스트림을 닫아 연결을 풀어 준다. */
    private static void readQuietly(HttpURLConnection c) {
        try {
            InputStream in = c.getErrorStream();
            if (in != null) {
                in.close();
            }
        } catch (Exception ignored) {
        }
    }

    /** 재시도 사이 짧게 멈춘다. */
    private static void sleep(long ms) {
        try {
            // An interrupt only ends the pause early; the interrupted status is not restored, so
            // the retry loops keep going.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
