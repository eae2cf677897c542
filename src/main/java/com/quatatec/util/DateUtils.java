/*
 * Converts dates between epoch seconds, yyyyMMdd, yyyy/MM/dd HH:mm:ss and MM-dd, maps gender
 * between Chinese characters and "1"/"0", and sends JSON over HTTP. Each conversion builds its own
 * SimpleDateFormat in the JVM's default time zone, so the methods share no formatter state.
 * sendRequest_buff changes JVM-wide settings on every call.
 */
package com.quatatec.util;

import com.quatatec.util.tools.LoggerFactory;
import com.quatatec.util.tools.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;

public final class DateUtils {
    private static Logger logger = LoggerFactory.getLogger(DateUtils.class, "DateUtils");

    public static String noToTime(String no) {
        String formats = "yyyy/MM/dd HH:mm:ss";
        // The input is epoch seconds; multiplying by 1000 gives the milliseconds Date expects.
        // Non-numeric input throws NumberFormatException.
        Long timestamp = Long.parseLong(no) * 1000;
        String date = new SimpleDateFormat(formats,Locale.CHINA).format(new Date(timestamp));
        return date;
    }

    public static String getStamp(){

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String  stamp = dateFormat.format(date);
        return stamp;
    }


    /**
     * Reduces "yyyy/MM/dd HH:mm:ss" to yyyyMMdd and drops the time. Blank input or a parse failure
     * gives "".
     */
    public static String stampToDate(String stamp){

        String date = "";
        if (StringUtil.isNotNull(stamp)){
        Date date1 = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            date1 = dateFormat.parse(stamp);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        date= format.format(date1);
        }
        return date;
    }

    /**
     * 时间转换成年月日
     * @param stamp
     * @return yyyyMMdd
     */
    public static String stampToYMD(String stamp){
        Calendar instance = Calendar.getInstance();
        // Also reads epoch seconds, but unlike stampToDate it throws on null or non-numeric input.
        instance.setTimeInMillis(Long.valueOf(stamp) * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(instance.getTime());
    }

    /**
     * Parses yyyyMMdd as local midnight and returns the epoch seconds as text. Blank input gives
     * null, and a parse failure gives "", which looks the same as the epoch itself. Because the
     * parser is lenient, an out-of-range month or day rolls over instead of failing.
     */
    public static String ymdToStamp(String stamp){

        if (StringUtil.isNull(stamp)){
            return null;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        try {
            Date parse = format.parse(stamp);
            Calendar instance = Calendar.getInstance();
            instance.setTime(parse);
            String stampStr = instance.getTimeInMillis()/ 1000 + "";
            return stampStr;
        } catch (ParseException e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Takes the same input as ymdToStamp but keeps only month and day; input ending in 0315 gives
     * "03-15". Blank or unparseable input gives null.
     */
    public static String ymdToM_d(String stamp) {
        if (StringUtil.isNull(stamp)){
            return null;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat format1 = new SimpleDateFormat("MM-dd");
        try {
            Date parse = format.parse(stamp);
            return format1.format(parse);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns yyyyMMdd into "yyyy/MM/dd 00:00:00". Blank or unparseable input gives "".
     */
    public static String dateToStamp(String date){

        String stamp = "";
        if (StringUtil.isNotNull(date)){
        Date date1 = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            date1 = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return stamp;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        stamp = format.format(date1);
        }

        return stamp;

    }

    /**
     * gender must be non-null. Anything other than the two characters maps to "".
     */
    public static String toOnline(String gender){
        String genderJudge = "";
        if (gender.equals("男")){
            genderJudge = "1";
        }else if (gender.equals("女")) {
            genderJudge = "0";
        }else{
            genderJudge = "";
        }
        return genderJudge;
    }

    public static String toOffline(String gender){

        String genderJudge = "";
        if (gender.equals("1")){
            genderJudge = "男";
        }else if (gender.equals("0")) {
            genderJudge = "女";
        }else{
            genderJudge = "";
        }
        return genderJudge;

    }

    public static String getYear(){
        SimpleDateFormat   sdf   =   new   SimpleDateFormat( "yyyy" );
        Date date = new Date();
        return sdf.format(date);
    }

    public static String sendRequest_buff(String apiURL, String params, JSONObject data,String method,boolean keepAlive) throws Exception {
        // Allowing restricted headers is what lets the Connection header be set. The default
        // Authenticator then answers challenges for every connection in the process.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        logger.info("url->"+apiURL);
        Authenticator.setDefault(new MyAuthenticator());
        if (StringUtil.isNotNull(params)) {
            logger.info("params1 :"+(params.length()>3000?params.substring(0,3000):params));
        }
        method = StringUtil.valueOf(method,"POST");
        HttpURLConnection conn = (HttpURLConnection) new URL(apiURL).openConnection();
        conn.setRequestMethod(method.toUpperCase());
        // data must be non-null. Its "data" field becomes the Authorization header, which is empty
        // when the field is absent.
        conn.setRequestProperty("Authorization",data.optString("data",""));
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

        // Keep-alive requests get a 60 s connect timeout and others get 6 s; no read timeout is
        // set in either case.
        if(keepAlive){
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setConnectTimeout(60*1000);
        }else{
            conn.setConnectTimeout(6*1000);
        }
        conn.setDoInput(true);
        if("post".equalsIgnoreCase(method)){
            conn.setUseCaches(false);
        }
        if(StringUtil.isNotNull(params)){
            conn.setDoOutput(true);
            conn.getOutputStream().write(params.getBytes("utf-8"));
        }

        conn.connect();
        // Any status other than 200, including other 2xx codes, throws without reading the body.
        if(conn.getResponseCode() != 200){
            logger.error("server status->"+conn.getResponseCode());
            throw new Exception("请求url失败");
        }
        BufferedInputStream is =null;


        ByteArrayOutputStream baos =new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int bytesRead;
        is=new BufferedInputStream(conn.getInputStream());
        // Buffers the whole body before decoding, so a multi-byte character split across 1 KB
        // chunks still decodes correctly.
        while ((bytesRead = is.read(buf)) != -1) {
            baos.write(buf, 0, bytesRead);
        }
        is.close();
        logger.info("chareset:"+conn.getContentType());
        //按响应的Content-Type判断编码
        String charsetName = getChareset(conn.getContentType());
        String resultString = baos.toString(charsetName);

        logger.info("-------->resultString:"+baos.toString());

        conn.disconnect();
        logger.info("RestUtils result-->"+resultString);
        return resultString;
    }

    /**
     * Takes everything after "charset=", which is 8 characters long, hence the +8. For example,
     * "application/json;charset=GBK" gives "GBK". A null type, or one with no charset, gives
     * "UTF-8".
     */
    public static String getChareset(String contentType){
        int i = contentType==null?-1:contentType.indexOf("charset=");
        return i==-1?"UTF-8":contentType.substring(i+8);
    }
    /**
     * Once installed as the default, it supplies one fixed username and password for every
     * authentication challenge.
     */
    static class MyAuthenticator extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            //设置认证用户名和密码
            String username = "guest";
            String password = "guest";
            return new PasswordAuthentication(username,password.toCharArray());
        }
    }
}
