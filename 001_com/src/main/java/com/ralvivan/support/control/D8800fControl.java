/*
 * Implements PlatformControl for the D8800F board mostly by running shell commands through
 * ShellExecutor: toggles write on or off into /proc entries, LAN and PPPoE actions run scripts or
 * ShellCommands constants, and status methods parse command output or system properties. enableLan
 * and applyMac share one path: poll hasEth0, then getOrGenerateMac, then bring eth0 down, set its
 * hardware address and bring it up again. The MAC persists in the system property named by
 * macProperty, so prepareMac and later calls reuse it once it has been set. Panel visibility is
 * requested by broadcasting intents with a boolean extra.
 */
package com.ralvivan.support.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public final class D8800fControl implements PlatformControl {
    /**
     * Tag for every Log call in this class.
     */
    private final String logTag = "SYSCTL_7627";

    public static final String modelName = "D8800F";
    /**
     * System property holding the 12-character MAC; getOrGenerateMac reads it and writes it back
     * with setprop.
     */
    public static final String macProperty = "net.nc.mac";

    /**
     * Protected on a final class, so instances can only be created from within this package.
     */
    protected D8800fControl() {
    }

    /**
     * The D8800F needs no module power switching, so the power on and off methods do nothing.
     */
    @Override
    public void powerOnModule() {
        return;
    }

    @Override
    public void powerOffModule() {
        return;
    }

    @Override
    public void enableUsbDc() {
        com.ralvivan.support.util.ShellExecutor.execute("echo on > /proc/usb_dc");

    }

    @Override
    public void enableFiber() {
        com.ralvivan.support.util.ShellExecutor.execute("echo on > /proc/gpio16_ctl");
    }

    @Override
    public void disableFiber() {
        com.ralvivan.support.util.ShellExecutor.execute("echo off > /proc/gpio16_ctl");
    }

    @Override
    public void disableUsbDc() {
        com.ralvivan.support.util.ShellExecutor.execute("echo off > /proc/usb_dc");
    }

    @Override
    public void enableLan() {
        // The script must finish first, because waitForEth0AndApplyMac only acts once eth0 shows
        // up in /proc/net/dev.
        com.ralvivan.support.util.ShellExecutor.execute("/system/etc/openlan.sh");
        //等待系统配置以太网，并且分配MAC
        waitForEth0AndApplyMac();
    }

    @Override
    public void disableLan() {
        com.ralvivan.support.util.ShellExecutor.execute("/system/etc/closelan.sh");
    }

    @Override
    public void setPppoeCredentials(String strUser, String strPassword) {
        String strPPPoEParam = null;
        // The values are single-quoted by quoteForShell, so spaces or shell characters in the user
        // name or password stay part of the echoed text.
        strPPPoEParam = "echo user " + quoteForShell(strUser) + " password " + quoteForShell(strPassword) + " >"
                + com.ralvivan.support.command.ShellCommands.AIM_INFO_PATH;
        com.ralvivan.support.util.ShellExecutor.execute(strPPPoEParam);
    }

    // Wraps a value in single quotes so the shell takes it literally.
    private static String quoteForShell(String value) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen); for example it's
        // becomes 'it'\''s'. A null value is written as 'null' via String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public void startPppoe() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.START_PPPOE_CMD);
    }

    @Override
    public void stopPppoe() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.STOP_PPPOE_CMD);
    }

    @Override
    public void startDhcp() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.START_DHCP_CMD);
    }

    @Override
    public int getPppoeState() {
        // Result codes: -1 when the command prints nothing, 1 for "unknown", 2 for "down" and 3
        // for any other first line.
        int iState = -1;
        List<String> listRet = null;
        String strRes = null;
        String strComm = com.ralvivan.support.command.ShellCommands.PPP0_STATE_CMD;
        listRet = com.ralvivan.support.util.ShellExecutor.execute(strComm);
        if (listRet.size() > 0) {
            strRes = listRet.get(0);
            if (strRes.equals("unknown")) {
                iState = 1;
            } else if (strRes.equals("down")) {
                iState = 2;
            } else {
                iState = 3;
            }
        }
        return iState;
    }

    @Override
    public boolean hasEth0() {
        boolean bRet = false;
        List<String> listRet = null;
        int iCount = 0;
        String strTemp = null;
        listRet = com.ralvivan.support.util.ShellExecutor.execute("cat /proc/net/dev"); //$NON-NLS-1$
        iCount = listRet.size();
        if (iCount > 0) {
            for (int i = 0; i < iCount; i++) {
                strTemp = listRet.get(i).trim();
                // Any line whose trimmed text starts with eth0 counts, including names that only
                // begin with eth0.
                if (strTemp.startsWith("eth0")) { //$NON-NLS-1$
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    @Override
    public int getPppoeError() {
        int iError = 0;
        String strError = com.ralvivan.support.util.SysProp.getSysProp("net.gprs.ppp-exit").trim();//$NON-NLS-1$

        Log.d(logTag, "检查pppoe状态-----down , error --" + strError);
        if (strError.length() > 0) {
            // The pattern accepts only digits, so "12" yields 12 while a value such as "n/a"
            // leaves the result at 0. An empty property also gives 0.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("[0-9]*");
            java.util.regex.Matcher isNum = pattern.matcher(strError);
            if (isNum.matches()) {
                iError = Integer.parseInt(strError);
            }
        }

        return iError;
    }

    @Override
    public void setPppoeVisible(Context ct, boolean bShow) {
        if (ct == null) {
            return;
        }
        // A null context is ignored silently; otherwise the receiver reads the ShowPppoe extra to
        // show or hide the panel.
        android.content.Intent mIntent = new Intent("android.intent.action.pppoe");
        mIntent.putExtra("ShowPppoe", bShow);
        ct.sendBroadcast(mIntent);
    }

    @Override
    public void setNetcardVisible(Context ct, boolean bShow) {
        if (ct == null) {
            return;
        }
        android.content.Intent mIntent = new Intent("android.intent.action.netcard");
        mIntent.putExtra("ShowNetcard", bShow);
        ct.sendBroadcast(mIntent);
    }

    @Override
    public void enableRedLight() {
        com.ralvivan.support.util.ShellExecutor.execute("echo on > /proc/gpio13_ctl");
    }

    @Override
    public void disableRedLight() {
        com.ralvivan.support.util.ShellExecutor.execute("echo off > /proc/gpio13_ctl");
    }

    @Override
    public boolean isModemEnabled() {
        final List<String> lines = com.ralvivan.support.util.ShellExecutor.execute("cat /proc/usb_dc");
        for (int i = 0; i < lines.size(); i++) {
            try {
                final String string = lines.get(i);
                // The first line whose key before = contains usb dc value decides, compared
                // case-insensitively with Locale.ENGLISH. Any value containing 1 means enabled. A
                // line without = throws on parts[1]; the exception is caught and the next line is
                // tried.
                final String[] parts = string.split("=");

                if (parts[0].toLowerCase(Locale.ENGLISH).contains("usb dc value".toLowerCase(Locale.ENGLISH))) {
                    if (parts[1].contains("1")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    continue;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void enableTrace() {
        com.ralvivan.support.util.ShellExecutor.execute("echo on > /proc/gpio12_ctl");
    }

    @Override
    public void disableTrace() {
        com.ralvivan.support.util.ShellExecutor.execute("echo off > /proc/gpio12_ctl");
    }

    @Override
    public void applyMac() {

        waitForEth0AndApplyMac();
    }

    /**
     * Checks for eth0 up to 9 times with 600 ms sleeps between checks, so the wait lasts about 5.4
     * seconds at most. It applies the MAC at the first hit; if eth0 never appears, nothing is
     * applied.
     */
    private void waitForEth0AndApplyMac() {
        //等待系统配置以太网，并且分配MAC
        for (int i = 0; i < 9; i++) {
            if (hasEth0()) {
                applyMacAddress();
                break;
            } else {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged; the loop goes on with the next check.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when none of the three ifconfig steps prints a line containing
     * "ifconfig:". An interrupted sleep skips the remaining steps and returns false.
     */
    private boolean applyMacAddress() {
        boolean bRet = false;
        //检查并分配MAC地址
        String strLastMac = getOrGenerateMac();
        Log.v(logTag, "当前取到的MAC地址为" + strLastMac);
        String eth0Down = "busybox ifconfig eth0 down";
        String setMac = "busybox ifconfig eth0 hw ether " + strLastMac;
        String eth0Up = "busybox ifconfig eth0 up";
        List<String> listRet = null;
        boolean bEth0Down = true;
        boolean bEth0HW = true;
        boolean bEth0Up = true;

        try {
            listRet = com.ralvivan.support.util.ShellExecutor.execute(eth0Down);
            if (listRet != null && listRet.size() > 0) {
                for (String strRes : listRet) {
                    if (strRes.contains("ifconfig:")) {
                        bEth0Down = false;
                    }
                }
            }

            listRet = com.ralvivan.support.util.ShellExecutor.execute(setMac);
            if (listRet != null && listRet.size() > 0) {
                for (String strRes : listRet) {
                    if (strRes.contains("ifconfig:")) {
                        bEth0HW = false;
                    }
                }
            }

            // Short pause after changing the hardware address before eth0 is brought up again.
            Thread.sleep(100);
            listRet = com.ralvivan.support.util.ShellExecutor.execute(eth0Up);
            if (listRet != null && listRet.size() > 0) {
                for (String strRes : listRet) {
                    if (strRes.contains("ifconfig:")) {
                        bEth0Up = false;
                    }
                }
            }

            if (bEth0Down && bEth0HW && bEth0Up) {
                bRet = true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return bRet;
    }

    private String getOrGenerateMac() {
        //优先查找已分配的MAC地址
        String strLastMac = com.ralvivan.support.util.SysProp.getSysProp(macProperty);
        //如果没有获取到Prop，那么重新生成一个，并设置到Prop中
        if (strLastMac == null || strLastMac.length() != 12) {
            java.util.Date dt = new java.util.Date();
            Long time = dt.getTime();
            // Takes the last four digits of the current time in milliseconds and forces them even.
            // For example, 4567 becomes 4568 and 9999 becomes 9998, so the suffix stays within
            // 0000 to 9998.
            Long MacLast = time % 10000;

            if ((MacLast % 2) > 0) {
                //如果是奇数，就+1
                if (MacLast != 9999) {
                    MacLast++;
                } else {
                    MacLast--;
                }
            }

            // 8 fixed characters plus 4 zero-padded digits make 12, which passes the length check
            // on later reads.
            strLastMac = ("D8800F11" + String.format("%04d", MacLast));
            com.ralvivan.support.util.ShellExecutor.execute("setprop " + macProperty + " " + strLastMac);
        }
        return strLastMac;
    }

    @Override
    public void prepareMac() {
        //优先查找已分配的MAC地址
        getOrGenerateMac();
    }


}
