/*
 * Streams a multipart/form-data POST straight into an HttpURLConnection that the constructor
 * opens, sets up and connects. The calls must come in order: the constructor, any number of
 * addFormField and addFilePart calls, then execute, then finish. Text goes through a shared
 * PrintWriter and file bytes go straight to the underlying OutputStream, so the writer is flushed
 * before raw bytes follow it. Each part opens with "--" plus the boundary, and execute writes the
 * closing delimiter.
 */
package org.valdelor.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST: add form fields and files, execute to send the body, then finish to
 * read the answer.
 */
public class MultipartUtility {

    /**
     * Multipart bodies need CRLF line endings, not a bare "\n".
     */
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is four dashes followed by the current millisecond count. The boundary must
        // not occur inside any part's content.
        boundary = "----" + System.currentTimeMillis();

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        // Allows 10 s to connect and 60 s between reads of the answer.
        httpConn.setConnectTimeout(10 * 1000);
        httpConn.setReadTimeout(60 * 1000);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so every request property has to be set above this
        // line.
        outputStream = httpConn.getOutputStream();
        // Autoflush covers only println, printf and format, not append, so each add method flushes
        // by hand.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(uploadFile.getName()).append("\"").append(LINE_FEED);
        // Every file part is declared image/jpeg, whatever the file holds.
        writer.append("Content-Type: image/jpeg").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Pushes the part headers out before the raw file bytes go to the same stream.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        // This CRLF ends the file content before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body and sends it. The caller reads the status from the connection, then calls
     * finish for the answer.
     */
    public HttpURLConnection execute() throws IOException {
        // The closing delimiter is the boundary with "--" on both sides.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the request stream, which ends the body.
        writer.close();
        return httpConn;
    }

    /**
     * Reads the answer and closes the connection.
     */
    public String finish() throws IOException {
        StringBuilder response = new StringBuilder();
        // HttpURLConnection throws IOException here for status 400 and above, so the caller checks
        // the status first.
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips line endings, so the lines of the answer are joined with nothing
            // between them.
            response.append(line);
        }
        reader.close();
        httpConn.disconnect();
        return response.toString();
    }
}
