package kd.bos.ops.tools.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHelper {

    private static final Logger logger = LoggerFactory.getLogger(HttpHelper.class);

    /**
     * 获取response
     *
     * @param url
     * @return
     */
    public static String getResponse(String url) {
        // Stays null when the URL is malformed or the connection or read fails, since both
        // exceptions are caught and only printed.
        String res = null;

        try {
            logger.info("url::" + url);
            URL _url = new URL(url);
            URLConnection conn = _url.openConnection();
            InputStream ins = conn.getInputStream();

            // The whole body is read into memory before returning.
            res = IOUtils.toString(ins, Charset.forName("UTF-8"));

            if (ins != null) {
                logger.info("close inpustream");
                ins.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 下载文件
     *
     * @param urlStrs
     * @param savePath  保存文件的地址
     * @throws Exception
     */
    public static void download(String urlStrs, String savePath, String fileName, boolean override) throws Exception {
        File saveDir = new File(savePath);
        if (!saveDir.exists()) {
            logger.info(savePath + " not exist,create it");
            saveDir.mkdirs();
        }
        // The target is savePath joined with fileName by the platform separator, e.g. "/opt/libs"
        // and "a.zip" give "/opt/libs/a.zip".
        File file = new File(saveDir + File.separator + fileName);
        logger.info(file.getAbsolutePath());
        if (file.exists() && !override) {
            logger.info(file.getAbsolutePath() + " 存在,不覆盖!");
            return;
        }

        // An empty urlStrs splits into one empty entry, which the loop rejects as an unknown
        // protocol.
        String[] urlStrArray = urlStrs.split(",");

        if (urlStrArray.length <= 0) {
            throw new Exception("The Appstore Zip url can not be empty.");
        }


        // URLs are tried in order and the first success returns. An http URL answering other than
        // 200 or a missing local file moves on to the next one; an unrecognised scheme throws at
        // once. If no URL succeeds, it throws with no file written.
        for (String urlStr : urlStrArray) {

            logger.info(urlStr);

            if (StringUtils.isNotEmpty(urlStr) && urlStr.startsWith("http://")) {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                //设置超时间为5秒
                conn.setConnectTimeout(5 * 1000);
                //防止屏蔽程序抓取而返回403错误
                conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

                //判断文件是否存在
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //得到输入流
                    InputStream inputStream = conn.getInputStream();

                    //文件保存位置
                    FileOutputStream fos = new FileOutputStream(file);
                    logger.info("write inputstream to filestream");
                    // Opening the stream truncates any existing file, and the body then replaces
                    // it.
                    IOUtils.copy(inputStream, fos);
                    logger.info("filestream flush ");
                    fos.flush();
                    if (fos != null) {
                        logger.info("close filestream ");
                        fos.close();
                    }
                    if (inputStream != null) {
                        logger.info("close inputStream ");
                        inputStream.close();
                    }

                    logger.info("info:" + url + " download success");
                    return;
                }
            } else if (StringUtils.isNotEmpty(urlStr) && (urlStr.startsWith("file://") || urlStr.startsWith("file:\\\\"))) {
                urlStr = urlStr.replaceFirst("file://", "");
                urlStr = StringUtils.removeStart(urlStr, "file:\\\\");

                File source_file = new File(urlStr);

                if (source_file.exists()) {

                    // REPLACE_EXISTING lets an existing target be overwritten when override is
                    // true.
                    Files.copy(source_file.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    logger.info("info:" + source_file + " download success");
                    return;
                }
            } else {
                throw new Exception("Unknown download protocol.");
            }
        }
        throw new Exception("Can not download " + fileName + " from " + urlStrs);
    }

    /**
     * @param urlStr，appstore 地址
     * @param savePath：本地文件地址
     * @param paramters，
     * @throws Exception
     */
    public static void downloadFromAppStore(String urlStr, String savePath, String fileName, boolean override, String paramters) throws Exception {
        File saveDir = new File(savePath);
        if (!saveDir.exists()) {
            logger.info(savePath + " not exist,create it");
            saveDir.mkdirs();
        }
        File file = new File(saveDir + File.separator + fileName);
        logger.info(file.getAbsolutePath());
        if (file.exists() && !override) {
            logger.info(file.getAbsolutePath() + " 存在,不覆盖!");
            return;
        }
        logger.info(urlStr);
        URL url = new URL(urlStr);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

        //设置超时间为5秒
        httpURLConnection.setConnectTimeout(5 * 1000);
        //防止屏蔽程序抓取而返回403错误
        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        // 设置是否向httpURLConnection输出
        httpURLConnection.setDoOutput(true);
        // 设置请求方式
        httpURLConnection.setRequestMethod("POST");

        // 设置接收数据的格式
        httpURLConnection.setRequestProperty("Accept", "application/json");
        // 设置发送数据的格式
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        // 设置使用编码集合
        httpURLConnection.setRequestProperty("encoding", "UTF-8");
        httpURLConnection.setUseCaches(false);

        // With null paramters no body is written.
        if (paramters != null) {
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(paramters.getBytes(Charset.forName("UTF-8")));
            outputStream.flush();
            outputStream.close();
        }
        //判断文件是否存在
        if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            logger.error("ERROR::can not download " + paramters);
            throw new Exception("can not download " + paramters);

        } else {
            //得到输入流
            InputStream inputStream = httpURLConnection.getInputStream();

            //文件保存位置
            FileOutputStream fos = new FileOutputStream(file);
            logger.info("write inputstream to filestream");
            IOUtils.copy(inputStream, fos);
            logger.info("filestream flush ");
            fos.flush();
            if (fos != null) {
                logger.info("close filestream ");
                fos.close();
            }
            if (inputStream != null) {
                logger.info("close inputStream ");
                inputStream.close();
            }

            logger.info("info:" + url + " download success");
        }
    }
}
