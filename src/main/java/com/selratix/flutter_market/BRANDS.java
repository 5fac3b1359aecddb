/*
 * Device brand names; AndroidMarket logs the name of OPPO.
 */
package com.selratix.flutter_market;

enum BRANDS {
    OPPO,VIVO,HUAWEI,HONOR, XIAOMI,MEIZU,YIJIA,SAMSUNG, LENOVO, ZTE
}
