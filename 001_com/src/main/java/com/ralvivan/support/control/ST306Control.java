/*
 * Implements PlatformControl for the ST306 board by running ShellExecutor commands, mostly the
 * constants from ShellCommands. Module power, modem power, the GPIO line behind fiber and the LAN
 * open and close each map to one command. PPPoE credentials, state and error handling work the
 * same way as in the D8800F class. The red light and trace methods only print a stack trace of a
 * new exception, and applyMac and prepareMac do nothing. The modem state comes from
 * /proc/subboard_dc_ctl.
 */
package com.ralvivan.support.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public final class ST306Control implements PlatformControl {
    /**
     * Tag for the Log call in getPppoeError.
     */
    private final String logTag = "SYSCTL_7627";

    /**
     * Protected on a final class, so only code in this package can create instances.
     */
    protected ST306Control() {

    }

    @Override
    public void powerOnModule() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.DC_POWER_ON_CMD);
    }

    @Override
    public void powerOffModule() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.DC_POWER_OFF_CMD);
    }

    @Override
    public void enableUsbDc() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.MODEM_POWER_ON_CMD);
    }

    @Override
    public void enableFiber() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.GPIO122_ON_CMD);
    }

    @Override
    public void disableFiber() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.GPIO122_OFF_CMD);
    }

    @Override
    public void disableUsbDc() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.MODEM_POWER_OFF_CMD);
    }

    @Override
    public void enableLan() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.START_OPENLAN_CMD);
    }

    @Override
    public void disableLan() {
        com.ralvivan.support.util.ShellExecutor.execute(com.ralvivan.support.command.ShellCommands.START_CLOSELAN_CMD);

    }

    @Override
    public void setPppoeCredentials(String strUser, String strPassword) {
        String strPPPoEParam = null;
        // Produces echo user 'name' password 'secret' > followed by the path, with each value
        // escaped by quoteForShell.
        strPPPoEParam = "echo user " + quoteForShell(strUser) + " password " + quoteForShell(strPassword) + " >"
                + com.ralvivan.support.command.ShellCommands.AIM_INFO_PATH;
        com.ralvivan.support.util.ShellExecutor.execute(strPPPoEParam);
    }

    // Wraps a value in single quotes so the shell takes it literally.
    private static String quoteForShell(String value) {
        // An embedded single quote becomes '\'' so the shell still reads one literal word; a null
        // value is written as 'null'.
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
        // Returns -1 on empty output, 1 for "unknown", 2 for "down" and 3 for any other first
        // line.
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
        listRet = com.ralvivan.support.util.ShellExecutor.execute("cat /proc/net/dev");
        iCount = listRet.size();
        if (iCount > 0) {
            for (int i = 0; i < iCount; i++) {
                strTemp = listRet.get(i).trim();
                // Requires the colon, so only the exact interface name eth0 matches and longer
                // names with that prefix do not.
                if (strTemp.startsWith("eth0:")) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    @Override
    public int getPppoeError() {
        int iError = 0;
        String strError = com.ralvivan.support.util.SysProp.getSysProp("net.gprs.ppp-exit").trim();

        Log.d(logTag, "检查pppoe状态-----down , error --" + strError);
        if (strError.length() > 0) {
            // Only an all-digit property value is parsed; any other non-empty value leaves the
            // error at 0.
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
        // Without a context there is nothing to send the broadcast from, so the call is dropped.
        if (ct == null) {
            return;
        }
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
        // The exception is created only to print a stack trace showing the caller; nothing is
        // thrown and no hardware is touched.
        new java.lang.Exception("当前是ST306平台，本平台没有红光功能，请确认代码没有调用此功能").printStackTrace();
    }

    @Override
    public void disableRedLight() {
        new java.lang.Exception("当前是ST306平台，本平台没有红光功能，请确认代码没有调用此功能").printStackTrace();
    }

    @Override
    public boolean isModemEnabled() {
        final List<String> lines = com.ralvivan.support.util.ShellExecutor.execute("cat /proc/subboard_dc_ctl");
        // Scans from the last line backward, so the last line naming sub_board_modem_ctl with
        // exactly one colon decides. For example, "sub_board_modem_ctl: 1" gives true and ": 0"
        // gives false. Lines with a different number of colons are skipped, and no match gives
        // false.
        for (int i = lines.size() - 1; i >= 0; i--) {
            final String string = lines.get(i);
            if (string.contains("sub_board_modem_ctl")) {
                final String[] parts = string.split(":");
                if (2 == parts.length) {
                    final String ele = parts[1].trim();
                    if (ele.contains("1")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void enableTrace() {
        new java.lang.Exception("当前是ST306平台，本平台没有巡迹功能，请确认代码没有调用此功能").printStackTrace();

    }

    @Override
    public void disableTrace() {

        new java.lang.Exception("当前是ST306平台，本平台没有巡迹功能，请确认代码没有调用此功能").printStackTrace();
    }

    /**
     * The ST306 does no MAC assignment, so applyMac and prepareMac are empty.
     */
    @Override
    public void applyMac() {

    }

    @Override
    public void prepareMac() {

    }


}
