package com.obmeria.playerlibrary.sniffer;

/**
 * One call per finished request; step tells callers which request it was.
 */
public interface SnifferListener {
    /**
     * 某个步骤解析成功，虽然该步骤没有成功获取到视频地址，但是也可以表示该次解析正常结束
     * 更多时候需要根据步骤+返回的字符串或者视频地址作出判断
     *
     * @param sniffingInfo info
     * @param content      服务端返回的内容
     */
    void onSuccess(SniffingInfo sniffingInfo, String content);

    /**
     * 某个步骤解析失败，大多数情况下表示此次解析完全失败
     *
     * @param sniffingInfo 请求参数
     * @param type         错误码
     * @param message      描述
     */
    void onError(SniffingInfo sniffingInfo, int type, String message);
}
