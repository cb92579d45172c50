/*
 * Reads network settings for eth0 and ppp0 into objects the caller supplies. For eth0, busybox
 * ifconfig gives IP and netmask, busybox route gives the gateway, and system properties give DNS.
 * PPP values come only from system properties. A value the output does not contain leaves its
 * field as it was.
 */
package com.ralvivan.support.util;

import com.ralvivan.support.control.ProductSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络工具类，包括以太网接口和PPP拨号接口
 * 
 * 
 */
public class NetworkUtil {
  public static class EthernetInfo {
    public String ip;
    public String netmask;
    public String gateway;
    public String dns1;
    public String dns2;

    @Override
    public String toString() {
      return "IP:" + ip + "Netmask:" + netmask + "Gateway:" + gateway + "DNS1:" + dns1 + "DNS2:" + dns2;
    }

  }

  public static boolean readEthernetInfo(EthernetInfo ni) {
    List<String> listRet = null;
    String strTemp = null;
    int iCount = 0;

    // Returns false without touching ni when ProductSupport reports no eth0.
    if (!ProductSupport.getInstance().isEth0Present()) {
      return false;
    }
    listRet = ShellExecutor.execute("busybox ifconfig eth0");

    iCount = listRet.size();
    if (iCount > 0) {
      for (int i1 = 0; i1 < iCount; i1++) {
        strTemp = listRet.get(i1).trim();
        if (strTemp.startsWith("inet addr:")) {
          String[] strSp = strTemp.split(" ");
          for (int j = 0; j < strSp.length; j++) {
            String strT1 = strSp[j].trim();
            if (strT1.startsWith("addr:")) {
              ni.ip = strT1.substring(strSp[j].indexOf(':') + 1);
            } else if (strT1.startsWith("Mask:")) {
              ni.netmask = strT1.substring(strSp[j].indexOf(':') + 1);
            }
          }
          // Only the first "inet addr:" line is used.
          break;
        }
      }

    }
    listRet = ShellExecutor.execute("busybox route");
    iCount = listRet.size();
    List<String> strInfo = new ArrayList<String>();

    if (iCount > 0) {
      for (int i1 = 0; i1 < iCount; i1++) {
        strTemp = listRet.get(i1);
        // Route columns are padded with runs of spaces, so splitting on one space leaves empty
        // tokens, which are skipped.
        String[] strSp = strTemp.split(" ");
        strInfo.clear();
        int iC = 0;
        if (strSp.length > 0) {
          for (int j = 0; j < strSp.length; j++) {
            if (!strSp[j].equals("") && (iC < 8)) {
              strInfo.add(strSp[j].trim());
            }
          }
          if (strInfo.get(0).equals("default")) {
            if (strInfo.get(7).equals("eth0")) {
              ni.gateway = strInfo.get(1);
            }
          }

        }
      }
    }
    ni.dns1 = SysProp.getSysProp("net.eth0.dns1");
    ni.dns2 = SysProp.getSysProp("net.eth0.dns2");

    return true;
  }

  /**
   * 判断以太网接口是否联通，需要测试需要做相关动作
   */
  public static boolean isEth0Running() {

    boolean bRet = false;
    List<String> listRet = null;

    listRet = ShellExecutor.execute("busybox ifconfig eth0");
    int iSize = listRet.size();
    for (int i = 0; i < iSize; i++) {
      if (listRet.get(i).contains("RUNNING")) {
        bRet = true;
        break;
      }
    }
    return bRet;

  }

  /**
   * 
   * 判断以太网接口是否存在
   */
  public static boolean isEth0Present() {

    boolean bRet = false;
    List<String> listRet = null;
    String strRes = null;

    listRet = ShellExecutor.execute("busybox ifconfig");
    int iCount = listRet.size();
    if (iCount > 0) {

      for (int i = 0; i < iCount; i++) {
        strRes = listRet.get(i);
        // Interface names start at column 0 and detail lines are indented, so only a header line
        // matches. Names such as "eth0:1" also match.
        if (strRes.startsWith("eth0")) {
          bRet = true;
          break;
        }
      }

    }
    return bRet;

  }

  public static class PppInfo {
    public String localIp;
    public String remoteIp;
    public String dns1;
    public String dns2;
    public String netmask;
  }

  /**
   * netmask is not set here and keeps its earlier value.
   */
  public static void readPppInfo(PppInfo ni) {
    ni.localIp = SysProp.getSysProp("net.ppp0.local-ip");
    ni.remoteIp = SysProp.getSysProp("net.ppp0.remote-ip");
    ni.dns1 = SysProp.getSysProp("net.ppp0.dns1");
    ni.dns2 = SysProp.getSysProp("net.ppp0.dns2");
  }
}
