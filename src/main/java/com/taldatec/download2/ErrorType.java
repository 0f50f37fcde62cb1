package com.taldatec.download2;

/**
 * 错误类型
 */
public enum ErrorType {
    
    /**
     * Set when a running task is cancelled rather than failing.
     */
    ERROR_CANCEL,         // 任务被取消
    ERROR_OPEN,           // 打开失败
    ERROR_MALFORMEDURL,   // url格式错误
    ERROR_CONNECT,        // 连接服务器失败
    ERROR_RESPONSE,       // 服务器返回失败
    /**
     * Distinct from ERROR_RESPONSE, which covers a failed reply.
     */
    ERROR_SERVER,          // 远程服务器错误
    ERROR_UPLOAD,         // 上传出错
    ERROR_UNKNOWN_RESPONSE,         // 未知的返回
    ERROR_DOWNLOAD,
    ERROR_UNKNOWN,
}
