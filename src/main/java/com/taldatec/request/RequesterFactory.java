package com.taldatec.request;

import com.taldatec.common.config.RequestConfigurator;

/**
 * 创建请求 Http 的工厂类
 */
public class RequesterFactory {

	/**
	 * 创建 Requester, 可以为 configurator 传入 null, 会使用默认的初始化配置, 具体可以参考{RequesterImpl}
	 * 
	 * @return 请求
	 */
	public static Requester create(RequestConfigurator configurator) {
		// Requests start on a worker thread with callbacks on the main thread; a configurator may
		// change this.
		Requester requester = new RequesterImpl();
		if (configurator != null) {
			configurator.apply(requester);
		}
		return requester;
	}

}
