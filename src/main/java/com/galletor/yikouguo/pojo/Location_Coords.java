package com.galletor.yikouguo.pojo;

/**
 * 定位坐标, held by CommParam. Nothing reads or writes its contents yet.
 */
public class Location_Coords {

}
