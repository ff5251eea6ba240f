package org.xx.armory.service;

import org.xx.armory.commons.LifeCycle;

/**
 * 服务执行上下文，每个请求一个，处理请求前初始化，处理结束后关闭。
 */
public class ServiceContext implements LifeCycle {
}
