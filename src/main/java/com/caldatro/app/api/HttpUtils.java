/*
 * Static helpers that an API client uses around HTTP exchanges. They parse and format the server's
 * date-time strings, turn a token JSON reply into stored session tokens, read a plain or gzip
 * response body into one string, build query URLs, map a base URL to an environment label, and
 * write form-encoded or multipart request bodies. The methods share no state, and each call builds
 * its own SimpleDateFormat. formatDateTime and parseDateTime use the same pattern and time zone,
 * so text from one reads back through the other. writeFormBody sends bracketed keys, such as those
 * TimeSheet.toRequestParams builds, without encoding.
 */
package com.caldatro.app.api;

import android.util.Log;

import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Utilities for API client
 */

public class HttpUtils {

    /**
     * Reads the text in the device's default time zone, so 10:00:00 stays 10:00 on the clock. A
     * malformed string throws ParseException rather than returning null.
     */
    public static Calendar parseLocalDateTime(String strDate) throws ParseException {
        Calendar date = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        date.setTime(sdf.parse(strDate));
        return date;
    }

    /**
     * Reads the text as UTC, so on a device at UTC+1 the text 10:00:00 becomes an instant shown as
     * 11:00 local time. The returned Calendar still uses the default zone.
     */
    public static Calendar parseUtcDateTime(String strDate) throws ParseException {
        Calendar date = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTime(sdf.parse(strDate));
        return date;
    }

    /**
     * Same as parseUtcDateTime, but expects a space instead of the T between date and time.
     */
    public static Calendar parseUtcSpacedDateTime(String strDate) throws ParseException {
        Calendar date = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTime(sdf.parse(strDate));
        return date;
    }


    /**
     * Unlike the Calendar parsers this never throws: null input or unparseable text gives null,
     * and only the parse failure is logged. The text is read in the default time zone, matching
     * formatDateTime.
     */
    public static Date parseDateTime(String strDate) {
        if(strDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date result = null;

            try {
                result = sdf.parse(strDate);
            } catch (Exception e) {
                Log.e(ErrorLogger.getStepInfo(), "Error! Parse error on setDate(date)", e);
                return null;
            }
            return result;
        }
        else
            return null;
    }

    /**
     * Returns true only when tokensJson is valid JSON holding both access_token and refresh_token.
     * A missing key makes getString throw before saveTokens is reached, so a partial reply saves
     * nothing and returns false.
     */
    static boolean storeTokens(SessionManager sessionManager, String tokensJson) {
        try{
            JSONObject jObject = new JSONObject(tokensJson);

            String accessToken = jObject.getString("access_token");
            String refreshToken = jObject.getString("refresh_token");

            sessionManager.saveTokens(accessToken, refreshToken);
            return true;
        }
        catch(Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "parseLogIn error", e);
            return false;
        }
    }

    /**
     * Picks a reader from contentEncoding: null reads the stream as it is, exactly gzip
     * decompresses it, and any other value is logged and read raw. readLine drops line
     * terminators, so a body of two lines a and b comes back as ab. Returns null if the gzip
     * header or any read fails. With debug set, each line is also logged.
     */
    public static String readStream(InputStream is, String contentEncoding, boolean debug){
        StringBuilder sb = new StringBuilder();
        InputStreamReader inputStreamReader = null;
        BufferedReader bReader = null;
       GZIPInputStream gzipIS = null;
        try {
            if (contentEncoding == null)
                inputStreamReader = new InputStreamReader(is);
            else if (contentEncoding.contentEquals("gzip")) {
                try {
                    gzipIS = new GZIPInputStream(new BufferedInputStream(is));
                    inputStreamReader = new InputStreamReader(gzipIS);
                }
                catch(IOException e){
                            Log.e(ErrorLogger.getStepInfo(), "Error! in readStream during read action", e);
                            return null;
                }
            }
            else {
                    Log.d(ErrorLogger.getStepInfo(), "Error! in readStream. Encoding unknown");
                    inputStreamReader = new InputStreamReader(is);
                }
            bReader = new BufferedReader(inputStreamReader);
            String line;

            while ((line = bReader.readLine()) != null) {
                if (debug)
                    Log.d(ErrorLogger.getStepInfo(), "lineee: " + line);
                sb.append(line);
            }

       }

        catch (IOException e) {
            Log.e(ErrorLogger.getStepInfo(), "Error! in readStream during read action", e);
                return null;
        }
        finally{
            // The finally block runs on every path, including the early returns. Closing the
            // BufferedReader also closes the reader and stream beneath it.
            if (gzipIS != null)
                try{
                    gzipIS.close();
                }
                catch(IOException e){
                    Log.e(ErrorLogger.getStepInfo(), "Error! in readStream gzipIS during close action", e);
                }
            if (bReader != null)
                try{
                bReader.close();
                }
                catch(IOException e){
                    Log.e(ErrorLogger.getStepInfo(), "Error! in readStream bReader during close action", e);
                }
        }
        return sb.toString();
    }

    /**
     * Appends keys and values unchanged, without URL encoding, in the map's iteration order, so
     * {a=1, b=2} gives baseUrl?a=1&b=2. A null map returns baseUrl as it is, while an empty map
     * still adds a trailing ?.
     */
    public static String buildUrl(String baseUrl, Map<String, String> getParams) {
        StringBuilder sb = new StringBuilder(baseUrl);

        if (getParams != null) {
            sb.append("?");
            boolean isFirst = true;
            for (Map.Entry<String, String> param : getParams.entrySet()) {
                if (isFirst) {
                    isFirst = false;
                    sb.append(param.getKey());
                    sb.append("=");
                    sb.append(param.getValue());
                } else {
                    sb.append("&");
                    sb.append(param.getKey());
                    sb.append("=");
                    sb.append(param.getValue());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Formats as 24-hour HH:mm in the default zone, then lower-cases AM/PM markers in their
     * various locale spellings wherever they appear. Null gives an empty string instead of
     * throwing.
     */
    public static String formatTime(Calendar time) {
        if (time != null) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            timeFormat.setTimeZone(TimeZone.getDefault());

            return timeFormat.format(time.getTime())
                    .replace("AM", "am")
                    .replace("a.m.", "am")
                    .replace("a. m.", "am")
                    .replace("PM", "pm")
                    .replace("p.m.", "pm")
                    .replace("p. m.", "pm");
        } else {
            return "";
        }
    }

    /**
     * Uses the same pattern and default zone that parseDateTime reads. Null gives an empty string.
     */
    public static String formatDateTime(Date time) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (time != null) {
            return sdf.format(time);
        } else {
            return "";
        }
    }

    /**
     * The checks run in order. A URL containing app_docker.php wins over everything, and any URL
     * that AppHelpers.isValidIpUrl accepts is custom-mode. Only after that is the URL compared
     * exactly, scheme and trailing slash included, against the fixed list. Anything else returns
     * an empty string, and url must not be null.
     */
    public static String getEnvironmentMode(String url) {
        if (url.contains("app_docker.php"))
            return "docker-mode";
        else if (AppHelpers.isValidIpUrl(url))
            return "custom-mode";

        switch (url) {
            case "https://qa1.shiftdesk.example/":
                return "qa1-mode";
            case "https://qa2.shiftdesk.example/":
                return "qa2-mode";
            case "https://qa3.shiftdesk.example/":
                return "qa3-mode";
            case "https://qa4.shiftdesk.example/":
                return "qa4-mode";
            case "https://qa5.shiftdesk.example/":
                return "qa5-mode";
            case "https://dev1.shiftdesk.example/":
                return "dev1-mode";
            case "https://dev2.shiftdesk.example/":
                return "dev2-mode";
            case "https://dev3.shiftdesk.example/":
                return "dev3-mode";
            case "https://dev4.shiftdesk.example/":
                return "dev4-mode";
            case "https://dev5.shiftdesk.example/":
                return "dev5-mode";
            case "https://dev6.shiftdesk.example/":
                return "dev6-mode";
            case "https://staging.shiftdesk.example/":
                return "stag-mode";
            default:
                return "";
        }
    }

    /**
     * Joins entries as key=value pairs separated by &, in map order. When a key contains both [
     * and ], the key and its value are written unencoded, so nested keys like shifts[0][in] keep
     * their brackets and their values go out raw. Other pairs go through URLEncoder, which turns a
     * b into a+b. The body is written as UTF-8.
     */
    public static void writeFormBody(OutputStream os, Map<String, String> params) throws IOException {
        if (params != null) {
            StringBuilder paramBuilder = new StringBuilder();
            boolean isFirst = true;

            for (Map.Entry<String, String> param : params.entrySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    paramBuilder.append("&");
                }

                if (param.getKey().contains("[") && param.getKey().contains("]")) {
                    paramBuilder.append(param.getKey());
                    paramBuilder.append("=");
                    paramBuilder.append(param.getValue());
                } else {
                    paramBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    paramBuilder.append("=");
                    paramBuilder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(paramBuilder.toString());
            writer.flush();
            writer.close();
        }

        // os is closed on every path, including when params is null, so nothing more can be
        // written to the request after this call.
        os.close();
    }

    /**
     * Writes the image part first, under form field key with a fixed file name, then one
     * text/plain UTF-8 part per params entry, then the closing --boundary-- line. boundary must
     * match the one in the request's Content-Type header. Names and the boundary go through
     * writeBytes, which keeps only the low byte of each char, while values are written as UTF-8.
     */
    public static void writeMultipartBody(OutputStream os, Map<String, String> params, String boundary, String key, byte[] Image) throws IOException {
        String attachmentFileName = "sample2.png";

        DataOutputStream outputStream = new DataOutputStream( os);
        outputStream.writeBytes("--" + boundary + "\r\n");
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";filename=\""+ attachmentFileName +"\"" + "\r\n");
        outputStream.writeBytes("\r\n");
        outputStream.write(Image);
        outputStream.writeBytes("\r\n");

        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                outputStream.writeBytes("--" + boundary + "\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + "\r\n");
                outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + "\r\n");
                outputStream.writeBytes("\r\n");
                outputStream.write((param.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        outputStream.writeBytes("--" + boundary + "--" + "\r\n");
        outputStream.flush();
        outputStream.close();
    }

}
