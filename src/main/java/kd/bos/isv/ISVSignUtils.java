/*
 * Fetches a form's signature from the sign server through MCApiUtil, posting isv and formId as
 * JSON to the getMetaSign API. The sign is returned only when both the top-level success flag and
 * data.isSuccess are true. Every other outcome returns an empty string, which callers treat as no
 * check needed. That includes a missing mc.server.url property and any exception.
 */
package kd.bos.isv;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description ISV签名工具类
 */
public class ISVSignUtils {
    private static Log log = LogFactory.getLog(ISVSignUtils.class);
    private static String SIGN_SERVER_API = "/kapi/app/mc/getMetaSign";
    private static final String SUCCESS = "success";

    /**
     * Passed as the timeout argument of every MC API call below.
     */
    private static int CONNECTION_TIMEOUT = 1000;


    protected static String getSignFromSignServer(String metaNumber,String isv){
        String server = System.getProperty("mc.server.url");
        if(StringUtils.isBlank(server)){
            log.info("未配置签名服务器地址，请先在MC公共配置项中配置。");
            return "";
        }
        Map<String,String> header = new HashMap<>();
        header.put("api","true");
        header.put("Content-Type","application/json");
        Map<String,Object> postData = new HashMap<>();
        postData.put("isv",isv);
        postData.put("formId",metaNumber);

        try {
            String resultStr = MCApiUtil.callMcApiService(SIGN_SERVER_API,"text/json",header,postData, CONNECTION_TIMEOUT);
            // A blank reply is retried once with the same request. If the second reply is also
            // blank, an empty sign is returned.
            if(StringUtils.isBlank(resultStr)){
                resultStr = MCApiUtil.callMcApiService(SIGN_SERVER_API,"text/json",header,postData, CONNECTION_TIMEOUT);
            }

            if(!StringUtils.isNotBlank(resultStr)){
                return "";
            }

            // 解析签名服务返回的 json，取 data 中的签名
            Map resultMap = SerializationUtils.fromJsonString(resultStr, Map.class);
            boolean success = false;
            Object obj = resultMap.get(SUCCESS);
            // success may arrive as a string or a boolean. "true" in any case or Boolean.TRUE
            // count as success; any other type counts as failure.
            if(obj instanceof String){
                success = Boolean.parseBoolean((String) obj);
            }else{
                if(obj instanceof Boolean){
                    success = (Boolean) obj;
                }
            }
            if(!success){
                return "";
            }

            Map data = resultMap.get("data") == null ? null : (Map)resultMap.get("data");

            if(data == null){
                return "";
            }

            // data.isSuccess is cast straight to Boolean, so a non-boolean value throws
            // ClassCastException, which the catch below turns into an empty sign.
            boolean isSuccess = data.get("isSuccess") == null ? false:(Boolean)data.get("isSuccess");
            if(!isSuccess){
                return "";
            }

            return data.get("sign") == null ? "": (String) data.get("sign");
        }catch (Exception e){
            log.error("访问签名服务器故障",e);
            return "";
        }
    }
}
