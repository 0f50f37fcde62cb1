/*
 * Mutable static settings; debug gates diagnostic logging here.
 */
package com.taldatec.common.utils;

/**
 * 配置类，存放一些配置参数。
 */
public class GlobalConfig {
    public static boolean debug = false;
    /**
     * Copies debug once when the class loads, so later changes to debug do not reach verbose.
     */
    public static boolean verbose = debug;

    //全局屏幕宽高(px值)大小变量
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    //dp和sp换算比例系数变量
    public static float density = 0.0f;
    public static float scaledDensity = 0.0f;

    // 默认字体大小
    public static int textSize = 13;

    ///默认布局列数
    public static int columnCount = 2;

}
